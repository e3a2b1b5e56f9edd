/*
 * Holds a product's vendor, product and user ids as unsigned 16-bit values read from a big-endian
 * block. parse accepts a four-byte form and a longer form. toData always writes vid, pid and uid
 * in that order through int2byte2, so it does not reproduce the four-byte form.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 产品信息实体类
 */
public class ProductInfo implements IDataOp {
    /**
     * 产品供应商id
     */
    private int vid;
    /**
     * 产品标识id
     */
    private int pid;

    /**
     * 产品使用者id
     */
    private int uid;

    public int getPid() {
        return pid;
    }

    public int getUid() {
        return uid;
    }

    public int getVid() {
        return vid;
    }

    @Override
    public int parse(byte[] raw) {
        if (raw == null || raw.length < 4) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        // The four-byte form carries no vendor id, so vid is fixed at 0x05D6, and uid comes before
        // pid here, the reverse of the longer form.
        if (raw.length == 4) {
            setVid(0x05D6).setUid(buffer.getShort() & 0xFFFF)
                    .setPid(buffer.getShort() & 0xFFFF);
        } else {
            // Masking with 0xFFFF keeps the shorts unsigned: bytes FF FF read as 65535, not -1.
            // Bytes 05 D6 00 01 00 02 give vid 1494, pid 1 and uid 2.
            setVid(buffer.getShort() & 0xFFFF)
                    .setPid(buffer.getShort() & 0xFFFF)
                    .setUid(buffer.getShort() & 0xFFFF);
        }
        // Returns 4 or 6, the bytes consumed by the chosen form.
        return buffer.position();
    }

    public ProductInfo setPid(int pid) {
        this.pid = pid;
        return this;
    }

    public ProductInfo setUid(int uid) {
        this.uid = uid;
        return this;
    }

    public ProductInfo setVid(int vid) {
        this.vid = vid;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(CHexConver.int2byte2(vid));
            baos.write(CHexConver.int2byte2(pid));
            baos.write(CHexConver.int2byte2(uid));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "ProductInfo{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", uid=" + uid +
                '}';
    }
}
