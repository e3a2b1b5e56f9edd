/*
 * The callback an app implements for an RCSP session: the auth outcome, commands from the device
 * and session errors.
 */
package com.jieli.jl_bt_ota.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

/**
 * RCSP会话回调
 */
public interface OnRcspCallback {
    /**
     * RCSP初始化结果(设备认证结果)
     */
    void onRcspInit(BluetoothDevice device, boolean isInit);

    void onRcspCommand(BluetoothDevice device, CommandBase command);

    void onRcspError(BluetoothDevice device, BaseError error);
}
