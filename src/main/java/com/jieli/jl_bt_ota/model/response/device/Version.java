/*
 * Decodes a device version from a big-endian 16-bit code and names it as four nibbles joined by
 * dots. toData writes only versionCode back, through int2byte2, so the name is never serialized.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;

import java.nio.ByteBuffer;

/**
 * 设备版本实体类
 */
public class Version implements IDataOp {
    /**
     * 版本名
     */
    private String versionName;
    /**
     * 版本号, 高位在前
     */
    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public int parse(byte[] raw) {
        if (raw == null || raw.length < 2) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        short code = buffer.getShort();
        // The short is sign-extended, so codes from 0x8000 up store a negative versionCode.
        versionCode = code;
        versionName = CommonUtil.formatString("%d.%d.%d.%d", (code >> 12) & 0x0F,
                (code >> 8) & 0x0F, (code >> 4) & 0x0F, code & 0x0F);
        // Returns 2; any bytes after the first two are ignored.
        return buffer.position();
    }

    public Version setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public Version setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    @Override
    public byte[] toData() {
        return CHexConver.int2byte2(versionCode);
    }

    @Override
    public String toString() {
        return "Version{" +
                "versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                '}';
    }
}
