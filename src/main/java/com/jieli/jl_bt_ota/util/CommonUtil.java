/*
 * Shared helpers: a process-wide context holder that BluetoothUtil reads, the runtime check for
 * the Bluetooth connect permission that guards name reads and GATT refresh, a null check that
 * throws with a message, and string formatting with a fixed locale.
 */
package com.jieli.jl_bt_ota.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * 通用工具类
 */
public class CommonUtil {
    /**
     * Holds the application context taken from whatever was passed in, so the static field does
     * not keep an activity alive; null until setMainContext is called.
     */
    private static Context mainContext;

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    public static void setMainContext(Context context) {
        mainContext = context == null ? null : context.getApplicationContext();
    }

    public static Context getMainContext() {
        return mainContext;
    }

    /**
     * 是否拥有蓝牙连接权限(API 31起为BLUETOOTH_CONNECT, 之前为BLUETOOTH)
     */
    public static boolean checkHasConnectPermission(Context context) {
        if (context == null) return false;
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String formatString(String format, Object... args) {
        // Locale.ENGLISH keeps digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, format, args);
    }

    /**
     * 以十六进制文本输出整数, 例如 0x0A
     */
    public static String formatInt(int value) {
        // Pads to at least two hex digits, e.g. 10 gives "0x0A" and 300 gives "0x12C".
        return formatString("0x%02X", value);
    }
}
