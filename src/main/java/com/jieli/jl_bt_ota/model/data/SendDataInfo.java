/*
 * Describes one outgoing command for a device: the command object, its type, a timeout and a
 * callback, plus resend bookkeeping (maximum, count, sent flag, send time). The wire bytes are not
 * stored. getSendData builds them on each call by turning the command into a BasePacket with
 * ParseHelper and then packing that packet. The opcode and serial number accessors fall back to
 * sentinel values when no command is set.
 */
package com.jieli.jl_bt_ota.model.data;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;
import com.jieli.jl_bt_ota.tool.ParseHelper;

import java.util.Objects;

public class SendDataInfo<C extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> extends DataInfo{
    private final BluetoothDevice device;
    private final int cmdType;
    private C command;
    private int timeoutMs;
    private final CommandCallback<C> callback;
    /**
     * Stays 530 until setDeviceReceiveMtu is called; getSendData does not read it.
     */
    private int deviceReceiveMtu = 530;
    /**
     * Resend bookkeeping starts at a maximum of 3, a count of 0, not sent and send time 0. The
     * setters change it, and nothing here enforces the maximum.
     */
    private int reSendMax = 3;
    private int reSendCount;
    private boolean isSend;
    private long sendTime;
    public SendDataInfo(BluetoothDevice device, int cmdType, C command, int timeoutMs, CommandCallback<C> callback) {
        super(0);
        this.device = device;
        this.cmdType = cmdType;
        this.command = command;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    /**
     * Returns null when no command is set; otherwise converts the command with cmdType on every
     * call.
     */
    public BasePacket getBasePacket() {
        return command == null ? null : ParseHelper.convert2BasePacket(command, cmdType);
    }

    public int getOpCode() {
        // Integer.MAX_VALUE marks a missing command, and getSn uses -1 for the same case.
        return command == null ? Integer.MAX_VALUE : command.getId();
    }

    public int getSn() {
        return command == null ? -1 : command.getOpCodeSn();
    }

    public C getCommand() {
        return command;
    }

    /**
     * A null argument is ignored, so once a command is set it cannot be cleared through this
     * method.
     */
    public void setCommand(CommandBase<?, ?> command) {
        if(null == command) return;
        this.command = (C)command;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getCmdType() {
        return cmdType;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public SendDataInfo setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public CommandCallback<C> getCallback() {
        return callback;
    }

    public int getDeviceReceiveMtu() {
        return deviceReceiveMtu;
    }

    public SendDataInfo setDeviceReceiveMtu(int deviceReceiveMtu) {
        this.deviceReceiveMtu = deviceReceiveMtu;
        return this;
    }

    public int getReSendMax() {
        return reSendMax;
    }

    public SendDataInfo setReSendMax(int reSendMax) {
        this.reSendMax = reSendMax;
        return this;
    }

    public int getReSendCount() {
        return reSendCount;
    }

    public SendDataInfo setReSendCount(int reSendCount) {
        this.reSendCount = reSendCount;
        return this;
    }

    public boolean isSend() {
        return isSend;
    }

    public SendDataInfo setSend(boolean send) {
        isSend = send;
        return this;
    }

    public long getSendTime() {
        return sendTime;
    }

    public SendDataInfo setSendTime(long sendTime) {
        this.sendTime = sendTime;
        return this;
    }

    /**
     * Gives an empty array, never null, when there is no command or packing returns null, so
     * callers can check the length instead of checking for null.
     */
    public byte[] getSendData() {
        BasePacket packet = getBasePacket();
        if (packet == null) {
            return new byte[0];
        }
        byte[] data = ParseHelper.packSendBasePacket(packet);
        return data == null ? new byte[0] : data;
    }

    /**
     * Matches on device, cmdType and command only; timeout, callback, MTU and resend state are
     * ignored by both equals and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        SendDataInfo<?> that = (SendDataInfo<?>) o;
        return cmdType == that.cmdType &&
                Objects.equals(device, that.device) &&
                Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(device, cmdType, command);
    }

    @Override
    public String toString() {
        return "SendDataInfo{" +
                "device=" + device +
                ",\n cmdType=" + cmdType +
                ", command=" + command +
                ",\n timeoutMs=" + timeoutMs +
                ", callback=" + callback +
                ", deviceReceiveMtu=" + deviceReceiveMtu +
                ", reSendMax=" + reSendMax +
                ", reSendCount=" + reSendCount +
                ", isSend=" + isSend +
                ", sendTime=" + sendTime +
                '}';
    }
}
