/*
 * Builds BaseError values whose message starts with a fixed English text for the code, with any
 * extra message appended after a space. Four codes have their own text, and every other code gets
 * "Unknown error.".
 */
package com.jieli.jl_bt_ota.model;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * OTA错误码
 */
public class OTAError {
    /**
     * The short form, with subCode 0 and no extra message.
     */
    public static BaseError buildError(int code) {
        return buildError(code, 0, null);
    }

    /**
     * For example, buildError(0x3007, 0, "cmd 0x21") gives the message "Timed out waiting for the
     * reply. cmd 0x21", while a null message leaves the code text on its own.
     */
    public static BaseError buildError(int code, int subCode, String message) {
        String codeMessage = getCodeMessage(code);
        return new BaseError(code, subCode, message == null ? codeMessage : codeMessage + " " + message);
    }

    private static String getCodeMessage(int code) {
        switch (code) {
            case 0x3002: //命令发送失败
                return "Failed to send the command.";
            case 0x3005: //回复无法解析
                return "Failed to parse the reply.";
            case 0x3007: //等待回复超时
                return "Timed out waiting for the reply.";
            case 0x5001: //设备认证失败
                return "Device authentication failed.";
            default:
                return "Unknown error.";
        }
    }
}
