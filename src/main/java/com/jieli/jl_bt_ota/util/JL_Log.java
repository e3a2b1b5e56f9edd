/*
 * Thin wrappers over android.util.Log that put the calling method in brackets before the message
 * under the given tag, e.g. method "connect" and message "ok" log "[connect] ok".
 */
package com.jieli.jl_bt_ota.util;

import android.util.Log;

/**
 * 日志工具类: 方法名与信息输出在同一行
 */
public class JL_Log {

    private static String buildMessage(String method, String msg) {
        return "[" + method + "] " + msg;
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, buildMessage(method, msg));
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, buildMessage(method, msg));
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, buildMessage(method, msg));
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, buildMessage(method, msg));
    }
}
