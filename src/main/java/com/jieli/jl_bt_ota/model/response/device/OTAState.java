/*
 * Holds three one-byte OTA status values: the mandatory upgrade flag, the request-OTA flag and an
 * expand mode, with named constants 0 to 3 for the expand mode. parse reads the bytes in that
 * order and needs only the first. toData writes all three back as single bytes.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * OTA状态信息实体类
 */
public class OTAState implements IDataOp {

    /**
     * Value 0 of expandMode, which is also what a fresh instance holds until a third byte is
     * parsed.
     */
    public static final int EXPAND_MODE_NONE = 0;

    public static final int EXPAND_MODE_UPDATE_RESOURCE = 1;
    public static final int EXPAND_MODE_REUSE_SPACE_OTA_ONLY_RESOURCE = 2;
    public static final int EXPAND_MODE_REUSE_SPACE_OTA_ONLY_CODE = 3;

    /**
     * 强制升级标志位
     */
    private int mandatoryUpgradeFlag;
    /**
     * 请求OTA标志
     */
    private int requestOtaFlag;
    /**
     * 扩展模式
     */
    private int expandMode;

    public int getExpandMode() {
        return expandMode;
    }

    public int getMandatoryUpgradeFlag() {
        return mandatoryUpgradeFlag;
    }

    public int getRequestOtaFlag() {
        return requestOtaFlag;
    }

    @Override
    public int parse(byte[] raw) {
        // With null or an empty array nothing is read and 0 is returned.
        if (raw == null || raw.length < 1) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        setMandatoryUpgradeFlag(CHexConver.byteToInt(buffer.get()));
        // Later bytes are optional; a missing one leaves its field at its previous value, which is
        // 0 on a new object.
        if (buffer.hasRemaining()) {
            setRequestOtaFlag(CHexConver.byteToInt(buffer.get()));
        }
        if (buffer.hasRemaining()) {
            setExpandMode(CHexConver.byteToInt(buffer.get()));
        }
        // Returns how many of the three bytes were read, so a two-byte input yields 2.
        return buffer.position();
    }

    public OTAState setExpandMode(int expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public OTAState setMandatoryUpgradeFlag(int mandatoryUpgradeFlag) {
        this.mandatoryUpgradeFlag = mandatoryUpgradeFlag;
        return this;
    }

    public OTAState setRequestOtaFlag(int requestOtaFlag) {
        this.requestOtaFlag = requestOtaFlag;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each int is written as its low 8 bits only.
        baos.write(mandatoryUpgradeFlag);
        baos.write(requestOtaFlag);
        baos.write(expandMode);
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "OTAState{" +
                "mandatoryUpgradeFlag=" + mandatoryUpgradeFlag +
                ", requestOtaFlag=" + requestOtaFlag +
                ", expandMode=" + expandMode +
                '}';
    }
}
