/*
 * Describes one BLE write: the target device, the service and characteristic UUIDs, the write
 * type, the payload, a retry limit and an optional callback. Equality and hashing cover the
 * target, the write type and the payload bytes. So two writes of the same bytes to the same
 * characteristic compare equal even when their retry limits or callbacks differ.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * BLE数据发送参数
 */
public class BleSendParam {
    private final BluetoothDevice device;
    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final int writeType;
    private final byte[] data;
    private final int retryLimit;
    /**
     * The only mutable field; setCallback can replace or clear it after construction, and it plays
     * no part in equality.
     */
    private OnBleSendDataCallback callback;

    public BleSendParam(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int writeType,
                        byte[] data, int retryLimit, OnBleSendDataCallback callback) {
        this.device = device;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.writeType = writeType;
        this.data = data;
        this.retryLimit = retryLimit;
        this.callback = callback;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public int getWriteType() {
        return writeType;
    }

    /**
     * Returns the stored array itself, so changing its bytes later also changes what equals and
     * hashCode report.
     */
    public byte[] getData() {
        return data;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public OnBleSendDataCallback getCallback() {
        return callback;
    }

    public BleSendParam setCallback(OnBleSendDataCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleSendParam that = (BleSendParam) o;
        // Data is compared by content with Arrays.equals, so separate arrays holding the same
        // bytes match, and two null arrays match too.
        return writeType == that.writeType && Objects.equals(device, that.device)
                && Objects.equals(serviceUUID, that.serviceUUID)
                && Objects.equals(characteristicUUID, that.characteristicUUID)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // The array's content hash is folded in separately because Objects.hash would hash the
        // array by identity, which would disagree with the content-based equals.
        int result = Objects.hash(device, serviceUUID, characteristicUUID, writeType);
        return 31 * result + Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "BleSendParam{" +
                "device=" + device +
                ", serviceUUID=" + serviceUUID +
                ", characteristicUUID=" + characteristicUUID +
                ", writeType=" + writeType +
                ", data=" + CHexConver.byte2HexStr(data) +
                ", retryLimit=" + retryLimit +
                '}';
    }
}
