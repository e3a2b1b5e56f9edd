/*
 * Decodes a one-byte protocol version into a number and a "major.minor" name built from its two
 * nibbles. toData writes back only versionCode, so versionName is derived data, and setting it
 * alone does not change what is serialized.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;

/**
 * 协议版本实体类
 */
public class ProtocolVersion implements IDataOp {

    private int versionCode;

    private String versionName;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public int parse(byte[] raw) {
        if (raw == null || raw.length < 1) return 0;
        byte value = raw[0];
        versionCode = CHexConver.byteToInt(value);
        // The masks undo sign extension: 0x21 gives "2.1", and 0xA3 gives "10.3" even though that
        // byte is negative in Java.
        versionName = CommonUtil.formatString("%d.%d", (value >> 4) & 0xF, value & 0xF);
        return 1;
    }

    public ProtocolVersion setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public ProtocolVersion setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    @Override
    public byte[] toData() {
        return new byte[]{
                CHexConver.intToByte(versionCode)
        };
    }

    @Override
    public String toString() {
        return "ProtocolVersion{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                '}';
    }
}
