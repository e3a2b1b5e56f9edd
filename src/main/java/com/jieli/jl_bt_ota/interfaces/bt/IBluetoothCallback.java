/*
 * Declares a full set of Bluetooth events with no default methods, so an implementer must handle
 * each one. The events cover the adapter, discovery, connections, A2DP and HFP states, BLE data
 * block changes, errors, mandatory upgrades and received commands. Status arguments are plain
 * ints.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

/**
 * 蓝牙事件回调
 */
public interface IBluetoothCallback {
    void onA2dpStatus(BluetoothDevice device, int status);

    void onAdapterStatus(boolean bEnabled, boolean hasBle);

    void onBleDataBlockChanged(BluetoothDevice device, int block, int status);

    void onBtDeviceConnection(BluetoothDevice device, int status);

    void onConnection(BluetoothDevice device, int status);

    void onDiscovery(BluetoothDevice device, BleScanMessage message);

    void onDiscoveryStatus(boolean bStart, boolean isBle);

    void onHfpStatus(BluetoothDevice device, int status);

    void onError(BaseError error);

    void onMandatoryUpgrade(BluetoothDevice device);

    /**
     * Delivers a parsed CommandBase rather than raw bytes.
     */
    void onReceiveCommand(BluetoothDevice device, CommandBase command);
}
