/*
 * Receives the outcome of device authentication for the enclosing RCSP operator. On success it
 * marks the device as authenticated in the shared device manager and hands off to
 * handleAuthSuccess. On failure it marks the device unauthenticated, reports an error through the
 * operator's callback and then signals that initialization failed.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.util.JL_Log;

class RcspOpImpl$1 implements RcspAuth.OnRcspAuthListener {
    final RcspOpImpl rcspOp;

    RcspOpImpl$1(RcspOpImpl rcspOp) {
        this.rcspOp = rcspOp;
    }

    /**
     * 认证失败
     *
     * @param device  蓝牙设备
     * @param code    错误码
     * @param message 错误信息
     */
    @Override
    public void onAuthFailed(BluetoothDevice device, int code, String message) {
        if (code == 0xA011) { //该错误码按认证成功处理
            onAuthSuccess(device);
        } else {
            // The failure path reports in a fixed order: the auth flag is cleared, the original
            // code and message are wrapped into an error, and the init result is sent as false.
            rcspOp.deviceManager.updateDeviceIsAuth(device, false);
            rcspOp.callback.onRcspError(device, OTAError.buildError(0x5001, code, message));
            rcspOp.callback.onRcspInit(device, false);
        }
    }

    /**
     * 认证成功
     *
     * @param device 蓝牙设备
     */
    @Override
    public void onAuthSuccess(BluetoothDevice device) {
        rcspOp.deviceManager.updateDeviceIsAuth(device, true);
        rcspOp.handleAuthSuccess(device);
    }

    /**
     * 初始化结果
     *
     * @param result 初始化结果
     */
    @Override
    public void onInitResult(boolean result) {
        JL_Log.d(rcspOp.tag, "onInitResult", "" + result);
    }
}
