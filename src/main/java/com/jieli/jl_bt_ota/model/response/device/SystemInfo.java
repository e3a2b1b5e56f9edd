/*
 * Holds a device's quantity, volume, maximum volume, volume-sync support and low-power warning
 * limit, decoded from three required bytes plus two optional ones. parse fills the fields in that
 * order and leaves an optional field unchanged when its byte is absent, so lowPowerLimit stays 30
 * on a fresh object. toData always writes all five bytes.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 系统信息实体类
 */
public class SystemInfo implements IDataOp {
    private int quantity;

    private int volume;

    /**
     * 最大音量
     */
    private int maxVol;

    /**
     * 是否支持音量同步
     */
    private boolean supportVolumeSync = false;

    /**
     * 设备低电量警告电量
     */
    private int lowPowerLimit = 30;

    public int getLowPowerLimit() {
        return lowPowerLimit;
    }

    public int getMaxVol() {
        return maxVol;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isSupportVolumeSync() {
        return supportVolumeSync;
    }

    @Override
    public int parse(byte[] raw) {
        // Fewer than three bytes returns 0, and nothing is changed.
        if (raw == null || raw.length < 3) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        quantity = CHexConver.byteToInt(buffer.get());
        volume = CHexConver.byteToInt(buffer.get());
        maxVol = CHexConver.byteToInt(buffer.get());
        // Only flag position 0 of the fourth byte is read, for volume sync.
        if (buffer.remaining() > 0) {
            supportVolumeSync = CHexConver.checkBitValue(buffer.get(), 0);
        }
        if (buffer.remaining() > 0) {
            // The fifth byte, if present, replaces the default limit of 30.
            lowPowerLimit = CHexConver.byteToInt(buffer.get());
        }
        // Returns 3, 4 or 5 for the bytes consumed.
        return buffer.position();
    }

    public SystemInfo setLowPowerLimit(int lowPowerLimit) {
        this.lowPowerLimit = lowPowerLimit;
        return this;
    }

    public SystemInfo setMaxVol(int maxVol) {
        this.maxVol = maxVol;
        return this;
    }

    public SystemInfo setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public SystemInfo setSupportVolumeSync(boolean supportVolumeSync) {
        this.supportVolumeSync = supportVolumeSync;
        return this;
    }

    public SystemInfo setVolume(int volume) {
        this.volume = volume;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write(int) keeps the low 8 bits of each value, so every field becomes exactly one byte.
        baos.write(quantity);
        baos.write(volume);
        baos.write(maxVol);
        // The sync flag byte is rebuilt from zero, so its other positions are always written as 0.
        baos.write(CHexConver.setBitValue((byte) 0, 0, supportVolumeSync));
        baos.write(lowPowerLimit);
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "SystemInfo{" +
                "quantity=" + quantity +
                ", volume=" + volume +
                ", maxVol=" + maxVol +
                ", supportVolumeSync=" + supportVolumeSync +
                ", lowPowerLimit=" + lowPowerLimit +
                '}';
    }
}
