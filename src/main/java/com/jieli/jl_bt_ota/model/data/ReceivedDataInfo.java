/*
 * Holds bytes received from a device, that device, and the send MTU recorded for it. It passes 1
 * to the DataInfo constructor, where SendDataInfo passes 0.
 */
package com.jieli.jl_bt_ota.model.data;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.util.CHexConver;

public class ReceivedDataInfo extends DataInfo{

    private final BluetoothDevice device;

    private final byte[] data;

    /**
     * Stays 530 until setDeviceSendMtu is called.
     */
    private int deviceSendMtu = 530;

    public ReceivedDataInfo(BluetoothDevice device, byte[] data) {
        super(1);
        this.device = device;
        // The array is kept as given, so getData hands back the same reference.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceSendMtu() {
        return deviceSendMtu;
    }

    public void setDeviceSendMtu(int mtu) {
        this.deviceSendMtu = mtu;
    }

    @Override
    public String toString() {
        return "ReceivedDataInfo{" +
                "device=" + device +
                ", data=" + CHexConver.byte2HexStr(data) +
                ", deviceSendMtu=" + deviceSendMtu +
                '}';
    }
}
