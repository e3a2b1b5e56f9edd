/*
 * Packs the emitter support flag and the emitter status into one byte, with support in the low
 * nibble and status in the high nibble. parse splits that byte and toData joins the two values
 * back into it.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * 车机发射信息实体类
 */
public class TransmitterInfo implements IDataOp {
    /**
     * 是否支持车机发射功能
     */
    private boolean emitterSupport;
    /**
     * 车机发射状态
     */
    private int emitterStatus;

    public int getEmitterStatus() {
        return emitterStatus;
    }

    public boolean isEmitterSupport() {
        return emitterSupport;
    }

    @Override
    public int parse(byte[] raw) {
        if (raw == null || raw.length < 1) return 0;
        byte data = raw[0];
        // Support is true only when the low nibble is exactly 1, so 0x21 yields support true and
        // status 2, while 0x23 yields false and status 2.
        setEmitterSupport((data & 0x0F) == 1)
                .setEmitterStatus((data >> 4) & 0x0F);
        return 1;
    }

    public TransmitterInfo setEmitterStatus(int emitterStatus) {
        this.emitterStatus = emitterStatus;
        return this;
    }

    public TransmitterInfo setEmitterSupport(boolean emitterSupport) {
        this.emitterSupport = emitterSupport;
        return this;
    }

    @Override
    public byte[] toData() {
        // Rebuilds the byte as the status shifted into the high nibble plus 1 or 0 for support,
        // which reverses parse for statuses 0 to 15.
        return new byte[]{
                CHexConver.intToByte((emitterStatus << 4) | (emitterSupport ? 0x01 : 0x00))
        };
    }

    @Override
    public String toString() {
        return "TransmitterInfo{" +
                "emitterSupport=" + emitterSupport +
                ", emitterStatus=" + emitterStatus +
                '}';
    }
}
