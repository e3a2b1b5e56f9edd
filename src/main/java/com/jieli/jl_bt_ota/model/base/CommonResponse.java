/*
 * Wraps the raw reply bytes without copying them, so getRawData returns the same array it was
 * given, and toString prints those bytes through a hex conversion helper.
 */
package com.jieli.jl_bt_ota.model.base;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * 命令回复内容
 */
public class CommonResponse {
    private final byte[] rawData;

    public CommonResponse(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        return "CommonResponse{" +
                "rawData=" + CHexConver.byte2HexStr(rawData) +
                '}';
    }
}
