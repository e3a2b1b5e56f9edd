/*
 * Wraps one BLE characteristic write together with a retry counter and a status code. The write
 * details are held in a BleSendParam: device, service and characteristic UUIDs, write type,
 * payload, retry limit and callback. The getters read from that parameter object, while status and
 * retry count live only here. isSendFailedOverLimit drives the retry cycle.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;

import java.util.Objects;
import java.util.UUID;

public class BleSendTask {
    private final BleSendParam sendParam;

    /**
     * Failed attempts so far; only isSendFailedOverLimit changes it, and nothing here resets it.
     */
    private int retryCount;

    private int status;

    /**
     * Uses write type 0, no callback and the retry limit of 3 that the next constructor supplies.
     */
    public BleSendTask(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        this(device, serviceUUID, characteristicUUID, 0, data, null);
    }

    public BleSendTask(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int writeType, byte[] data, OnBleSendDataCallback callback) {
        this(new BleSendParam(device, serviceUUID, characteristicUUID, writeType, data, 3, callback));
    }

    public BleSendTask(BleSendParam sendParam) {
        this.sendParam = sendParam;
        this.retryCount = 0;
        this.status = -1;
    }


    public BluetoothDevice getDevice() {
        return sendParam.getDevice();
    }


    public UUID getServiceUUID() {
        return sendParam.getServiceUUID();
    }


    public UUID getCharacteristicUUID() {
        return sendParam.getCharacteristicUUID();
    }


    public int getWriteType() {
        return sendParam.getWriteType();
    }


    public byte[] getData() {
        return sendParam.getData();
    }


    public OnBleSendDataCallback getCallback() {
        return sendParam.getCallback();
    }

    public BleSendTask setCallback(OnBleSendDataCallback callback) {
        sendParam.setCallback(callback);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public BleSendTask setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * Counts one failure per call and reports whether the limit is reached. With limit 3, calls
     * one and two return false and put status back to -1. The third returns true and leaves status
     * unchanged.
     */
    public boolean isSendFailedOverLimit() {
        retryCount++;
        if (retryCount >= sendParam.getRetryLimit()) {
            return true;
        }
        status = -1;
        return false;
    }

    public BleSendParam getSendParam() {
        return sendParam;
    }

    /**
     * Equality and hashCode use only sendParam, so retry count and status play no part in
     * matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleSendTask that = (BleSendTask) o;
        return sendParam.equals(that.sendParam);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sendParam);
    }

    @Override
    public String toString() {
        return "BleSendTask{" +
                "sendParam=" + sendParam +
                ", retryCount=" + retryCount +
                ", status=" + status +
                '}';
    }
}
