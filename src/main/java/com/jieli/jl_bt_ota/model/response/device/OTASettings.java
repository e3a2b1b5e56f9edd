/*
 * Carries a device's OTA upgrade options, decoded from up to four bytes in this order:
 * double-backup support, the boot-loader need, the single-backup OTA way and reuse-space support.
 * parse needs only the first byte and takes each later one if present, leaving the fields for
 * absent bytes unchanged. toData always emits all four bytes.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * OTA设置信息实体类
 */
public class OTASettings implements IDataOp {
    /**
     * 是否支持双备份升级
     */
    private boolean isSupportDoubleBackup;
    /**
     * 是否需要升级BootLoader
     */
    private boolean isNeedBootLoader;
    /**
     * 单备份下的OTA方式
     */
    private int singleBackupOtaWay;

    /**
     * 是否支持复用空间的OTA
     */
    private boolean isSupportReuseSpaceOTA;

    public int getSingleBackupOtaWay() {
        return singleBackupOtaWay;
    }

    public boolean isNeedBootLoader() {
        return isNeedBootLoader;
    }

    public boolean isSupportDoubleBackup() {
        return isSupportDoubleBackup;
    }

    public boolean isSupportReuseSpaceOTA() {
        return isSupportReuseSpaceOTA;
    }

    @Override
    public int parse(byte[] raw) {
        if (raw == null || raw.length < 1) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        // Only exactly 0x01 counts as true, here and in the next byte; 0x02 or 0xFF give false.
        setSupportDoubleBackup(buffer.get() == 0x01);
        if (buffer.hasRemaining()) {
            setNeedBootLoader(buffer.get() == 0x01);
        }
        if (buffer.hasRemaining()) {
            // The third byte is kept as a number via byteToInt, not as a flag.
            setSingleBackupOtaWay(CHexConver.byteToInt(buffer.get()));
        }
        if (buffer.hasRemaining()) {
            // Only flag position 0 of the fourth byte is used; the other positions are ignored.
            setSupportReuseSpaceOTA(CHexConver.checkBitValue(buffer.get(), 0));
        }
        // The result is 1 to 4, the count of bytes actually read.
        return buffer.position();
    }

    public void setNeedBootLoader(boolean needBootLoader) {
        isNeedBootLoader = needBootLoader;
    }

    public void setSingleBackupOtaWay(int singleBackupOtaWay) {
        this.singleBackupOtaWay = singleBackupOtaWay;
    }

    public void setSupportDoubleBackup(boolean supportDoubleBackup) {
        isSupportDoubleBackup = supportDoubleBackup;
    }

    public void setSupportReuseSpaceOTA(boolean supportReuseSpaceOTA) {
        isSupportReuseSpaceOTA = supportReuseSpaceOTA;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) throws no checked exception, so no try is needed here;
        // each value lands as one byte holding its low 8 bits.
        baos.write(isSupportDoubleBackup ? 0x01 : 0x00);
        baos.write(isNeedBootLoader ? 0x01 : 0x00);
        baos.write(singleBackupOtaWay);
        byte value = CHexConver.setBitValue((byte) 0, 0, isSupportReuseSpaceOTA);
        baos.write(value);

        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "OTASettings{" +
                "isSupportDoubleBackup=" + isSupportDoubleBackup +
                ", isNeedBootLoader=" + isNeedBootLoader +
                ", singleBackupOtaWay=" + singleBackupOtaWay +
                ", isSupportReuseSpaceOTA=" + isSupportReuseSpaceOTA +
                '}';
    }
}
