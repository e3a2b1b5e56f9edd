/*
 * Implements IBluetoothCallback itself and relays every event it receives to all registered
 * IBluetoothCallback listeners through callbackEvent. One instance can therefore be handed to a
 * Bluetooth layer as a single callback while many listeners subscribe. Each override wraps its
 * arguments in a lambda that calls the same method on each listener, in registration order. The
 * call runs inline on the main thread or is posted to it from other threads. Beyond the assistant
 * events, it also covers BLE data block changes, connection state, errors, mandatory upgrades and
 * received commands.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

public class BtEventCallbackHelper extends BaseCallbackHelper<IBluetoothCallback> implements IBluetoothCallback {
    @Override
    public void onA2dpStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onA2dpStatus(device, status));
    }

    @Override
    public void onAdapterStatus(boolean bEnabled, boolean hasBle) {
        callbackEvent(callback -> callback.onAdapterStatus(bEnabled, hasBle));
    }

    @Override
    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        callbackEvent(callback -> callback.onBleDataBlockChanged(device, block, status));
    }

    @Override
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onBtDeviceConnection(device, status));
    }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onConnection(device, status));
    }

    @Override
    public void onDiscovery(BluetoothDevice device, BleScanMessage message) {
        callbackEvent(callback -> callback.onDiscovery(device, message));
    }

    @Override
    public void onDiscoveryStatus(boolean bStart, boolean isBle) {
        callbackEvent(callback -> callback.onDiscoveryStatus(bStart, isBle));
    }

    @Override
    public void onHfpStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onHfpStatus(device, status));
    }

    /**
     * Errors take the same main-thread path as other events, so they are not raised to the caller.
     */
    @Override
    public void onError(BaseError error) {
        callbackEvent(callback -> callback.onError(error));
    }

    @Override
    public void onMandatoryUpgrade(BluetoothDevice device) {
        callbackEvent(callback -> callback.onMandatoryUpgrade(device));
    }

    @Override
    public void onReceiveCommand(BluetoothDevice device, CommandBase command) {
        // Every listener gets the same command reference in turn, so changes one listener makes
        // are seen by the next.
        callbackEvent(callback -> callback.onReceiveCommand(device, command));
    }
}
