/*
 * Holds a fixed error code, sub-code and message, plus an opcode and a command sequence number.
 * The last two are set afterwards through chained setters and stay 0 until then.
 */
package com.jieli.jl_bt_ota.model.base;

import com.jieli.jl_bt_ota.util.CommonUtil;

/**
 * 错误信息
 */
public class BaseError {
    private final int code;
    private final int subCode;
    private final String message;
    private int opCode;
    private int cmdSn;

    public BaseError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getSubCode() {
        return subCode;
    }

    public int getOpCode() {
        return opCode;
    }

    public BaseError setOpCode(int opCode) {
        this.opCode = opCode;
        return this;
    }

    public int getCmdSn() {
        return cmdSn;
    }

    public BaseError setCmdSn(int cmdSn) {
        this.cmdSn = cmdSn;
        return this;
    }

    @Override
    public String toString() {
        // The code is shown through CommonUtil.formatInt; the other numbers are shown as plain
        // decimals.
        return "BaseError{" +
                "code=" + CommonUtil.formatInt(code) +
                ", subCode=" + subCode +
                ", message='" + message + '\'' +
                ", opCode=" + opCode +
                ", cmdSn=" + cmdSn +
                '}';
    }
}
