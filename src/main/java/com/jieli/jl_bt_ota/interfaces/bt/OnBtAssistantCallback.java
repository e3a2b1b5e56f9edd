/*
 * A narrower set of assistant events than IBluetoothCallback: adapter, discovery, device
 * connection, A2DP and HFP, with no BLE data, command or error events. Every method must be
 * implemented.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.BleScanMessage;

/**
 * 蓝牙助手事件回调
 */
public interface OnBtAssistantCallback {
    void onA2dpStatus(BluetoothDevice device, int status);

    void onAdapterStatus(boolean bEnabled, boolean hasBle);

    void onBtDeviceConnection(BluetoothDevice device, int status);

    void onDiscovery(BluetoothDevice device, BleScanMessage message);

    void onDiscoveryStatus(boolean bStart, boolean isBle);

    void onHfpStatus(BluetoothDevice device, int status);
}
