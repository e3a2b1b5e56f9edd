/*
 * Models a device's function configuration: a 32-bit function mask, the current function number
 * and a byte of storage and display flags. parse reads a big-endian int and one byte, then reads
 * the flag byte only if a sixth byte exists. toData always writes all six parts in that same
 * order. Because the USB and SD flags start true, a five-byte reply leaves them reporting support,
 * and reparsing an existing instance keeps whatever flags it already held.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 设备功能配置信息实体类
 */
public class FunctionConfiguration implements IDataOp {
    /**
     * 功能掩码
     */
    private int functionMask;
    /**
     * 当前功能
     */
    private int curFunction;
    /**
     * 是否支持离线播放列表
     */
    private boolean supportOfflineShow;
    /**
     * 是否支持USB设备
     */
    private boolean supportUsb = true;
    /**
     * 是否支持SD0设备
     */
    private boolean supportSd0 = true;
    /**
     * 是否支持SD1设备
     */
    private boolean supportSd1 = true;
    /**
     * 是否隐藏网络收音
     */
    private boolean hideNetRadio;

    public int getCurFunction() {
        return curFunction;
    }

    public int getFunctionMask() {
        return functionMask;
    }

    public boolean isHideNetRadio() {
        return hideNetRadio;
    }

    public boolean isSupportOfflineShow() {
        return supportOfflineShow;
    }

    public boolean isSupportSd0() {
        return supportSd0;
    }

    public boolean isSupportSd1() {
        return supportSd1;
    }

    public boolean isSupportUsb() {
        return supportUsb;
    }

    @Override
    public int parse(byte[] raw) {
        // Null or fewer than five bytes returns 0 with no field changed, so callers can tell that
        // nothing was consumed.
        if (raw == null) return 0;
        if (raw.length < 5) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);

        // ByteBuffer is big-endian by default, so bytes 00 00 01 02 give a mask of 258; the fifth
        // byte becomes curFunction through byteToInt.
        setFunctionMask(buffer.getInt())
                .setCurFunction(CHexConver.byteToInt(buffer.get()));

        // The flag byte is optional; positions 0 to 4 map to offline show, USB, SD0, SD1 and
        // hidden net radio.
        if (buffer.hasRemaining()) {
            byte value = buffer.get();
            setSupportOfflineShow(CHexConver.checkBitValue(value, 0))
                    .setSupportUsb(CHexConver.checkBitValue(value, 1))
                    .setSupportSd0(CHexConver.checkBitValue(value, 2))
                    .setSupportSd1(CHexConver.checkBitValue(value, 3))
                    .setHideNetRadio(CHexConver.checkBitValue(value, 4));
        }
        // Returns 5 or 6; bytes past the sixth are left unread and not counted.
        return buffer.position();
    }

    public FunctionConfiguration setCurFunction(int curFunction) {
        this.curFunction = curFunction;
        return this;
    }

    public FunctionConfiguration setFunctionMask(int functionMask) {
        this.functionMask = functionMask;
        return this;
    }

    public FunctionConfiguration setHideNetRadio(boolean hideNetRadio) {
        this.hideNetRadio = hideNetRadio;
        return this;
    }

    public FunctionConfiguration setSupportOfflineShow(boolean supportOfflineShow) {
        this.supportOfflineShow = supportOfflineShow;
        return this;
    }

    public FunctionConfiguration setSupportSd0(boolean supportSd0) {
        this.supportSd0 = supportSd0;
        return this;
    }

    public FunctionConfiguration setSupportSd1(boolean supportSd1) {
        this.supportSd1 = supportSd1;
        return this;
    }

    public FunctionConfiguration setSupportUsb(boolean supportUsb) {
        this.supportUsb = supportUsb;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The mask comes from intToBigBytes, which pairs with the big-endian getInt in parse.
            baos.write(CHexConver.intToBigBytes(functionMask));
            // write(int) keeps only the low 8 bits, so a curFunction above 255 is cut to one byte.
            baos.write(curFunction);
            // The flag byte is rebuilt from zero at the same positions parse reads, so flags never
            // carry over from an earlier value.
            byte value = 0;
            value = CHexConver.setBitValue(value, 0, supportOfflineShow);
            value = CHexConver.setBitValue(value, 1, supportUsb);
            value = CHexConver.setBitValue(value, 2, supportSd0);
            value = CHexConver.setBitValue(value, 3, supportSd1);
            value = CHexConver.setBitValue(value, 4, hideNetRadio);
            baos.write(value);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "FunctionConfiguration{" +
                "functionMask=" + functionMask +
                ", curFunction=" + curFunction +
                ", supportOfflineShow=" + supportOfflineShow +
                ", supportUsb=" + supportUsb +
                ", supportSd0=" + supportSd0 +
                ", supportSd1=" + supportSd1 +
                ", hideNetRadio=" + hideNetRadio +
                '}';
    }
}
