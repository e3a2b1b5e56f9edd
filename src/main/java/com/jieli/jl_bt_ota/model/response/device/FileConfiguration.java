/*
 * Holds three file-transfer capability flags of a device and converts them to and from a fixed
 * four-byte block. parse takes the flags from the first byte alone and always reports four bytes
 * consumed. toData writes the flags into the first byte and pads with three zero bytes, so a
 * parsed block and a re-serialized one have the same length.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 文件配置信息实体类
 */
public class FileConfiguration implements IDataOp {
    private boolean supportPackageCrc16;
    private boolean getFileByNameWithDev;
    private boolean isSupportSmallFileTransfer;

    public boolean isGetFileByNameWithDev() {
        return getFileByNameWithDev;
    }

    public boolean isSupportPackageCrc16() {
        return supportPackageCrc16;
    }

    public boolean isSupportSmallFileTransfer() {
        return isSupportSmallFileTransfer;
    }

    @Override
    public int parse(byte[] raw) {
        // Anything shorter than four bytes is rejected with 0 consumed, and the flags stay as they
        // were.
        if (raw == null || raw.length < 4)
            return 0;
        byte value = raw[0];
        // Flag positions 0, 1 and 2 of the first byte feed the three fields in turn; bytes 1 to 3
        // are skipped but still counted in the returned 4.
        setSupportPackageCrc16(CHexConver.checkBitValue(value, 0))
                .setGetFileByNameWithDev(CHexConver.checkBitValue(value, 1))
                .setSupportSmallFileTransfer(CHexConver.checkBitValue(value, 2));
        return 4;
    }

    public FileConfiguration setGetFileByNameWithDev(boolean getFileByNameWithDev) {
        this.getFileByNameWithDev = getFileByNameWithDev;
        return this;
    }

    public FileConfiguration setSupportPackageCrc16(boolean supportPackageCrc16) {
        this.supportPackageCrc16 = supportPackageCrc16;
        return this;
    }

    public FileConfiguration setSupportSmallFileTransfer(boolean supportSmallFileTransfer) {
        isSupportSmallFileTransfer = supportSmallFileTransfer;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The try is only needed because write(byte[]) is declared to throw IOException; the
        // target stream is in memory.
        try {
            byte[] b = new byte[4];
            byte value = 0;
            value = CHexConver.setBitValue(value, 0, supportPackageCrc16);
            value = CHexConver.setBitValue(value, 1, getFileByNameWithDev);
            value = CHexConver.setBitValue(value, 2, isSupportSmallFileTransfer);
            b[0] = value;
            baos.write(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "FileConfiguration{" +
                "supportPackageCrc16=" + supportPackageCrc16 +
                ", getFileByNameWithDev=" + getFileByNameWithDev +
                ", isSupportSmallFileTransfer=" + isSupportSmallFileTransfer +
                '}';
    }
}
