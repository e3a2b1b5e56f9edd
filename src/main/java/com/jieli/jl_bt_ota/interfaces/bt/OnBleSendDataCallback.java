/*
 * Reports the outcome of one BLE write, identifying it by device, service UUID and characteristic
 * UUID together with the bytes and a success flag.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * BLE数据发送结果回调
 */
public interface OnBleSendDataCallback {
    void onResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean result, byte[] data);
}
