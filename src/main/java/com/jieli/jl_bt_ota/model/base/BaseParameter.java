/*
 * Wraps the raw parameter bytes of a command. The array is kept as passed, not copied, and
 * toString prints it in hex, as with the example's "hello" and {0x01, 0x02} payloads.
 */
package com.jieli.jl_bt_ota.model.base;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * 命令参数
 */
public class BaseParameter {
    private final byte[] paramData;

    public BaseParameter(byte[] paramData) {
        this.paramData = paramData;
    }

    public byte[] getParamData() {
        return paramData;
    }

    @Override
    public String toString() {
        return "BaseParameter{" +
                "paramData=" + CHexConver.byte2HexStr(paramData) +
                '}';
    }
}
