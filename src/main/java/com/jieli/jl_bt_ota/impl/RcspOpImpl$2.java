/*
 * Forwards Bluetooth connection changes and incoming data to the enclosing RCSP operator's
 * handlers, passing device, status and bytes through unchanged.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;

class RcspOpImpl$2 implements OnBtListener {
    final RcspOpImpl rcspOp;

    RcspOpImpl$2(RcspOpImpl rcspOp) {
        this.rcspOp = rcspOp;
    }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
        rcspOp.handleBtConnection(device, status);
    }

    @Override
    public void onReceivedData(BluetoothDevice device, byte[] data) {
        rcspOp.handleBtReceivedData(device, data);
    }
}
