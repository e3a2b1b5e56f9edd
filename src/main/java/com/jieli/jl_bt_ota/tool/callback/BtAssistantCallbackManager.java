/*
 * Passes Bluetooth assistant events to every registered OnBtAssistantCallback through
 * callbackEvent, so listeners receive them on the main thread. The events are A2DP and HFP status,
 * adapter state, device connection and discovery. Each method captures its arguments in a lambda
 * that calls the listener method of the same name.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.model.BleScanMessage;

public class BtAssistantCallbackManager extends BaseCallbackHelper<OnBtAssistantCallback> {

    public BtAssistantCallbackManager() {
        super();
    }

    /**
     * Off the main thread, the arguments are captured now but delivered later by the posted
     * runnable.
     */
    public void onA2dpStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onA2dpStatus(device, status));
    }

    public void onAdapterStatus(boolean bEnabled, boolean hasBle) {
        callbackEvent(callback -> callback.onAdapterStatus(bEnabled, hasBle));
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onBtDeviceConnection(device, status));
    }

    public void onDiscovery(BluetoothDevice device, BleScanMessage message) {
        callbackEvent(callback -> callback.onDiscovery(device, message));
    }

    public void onDiscoveryStatus(boolean bStart, boolean isBle) {
        callbackEvent(callback -> callback.onDiscoveryStatus(bStart, isBle));
    }

    public void onHfpStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onHfpStatus(device, status));
    }
}
