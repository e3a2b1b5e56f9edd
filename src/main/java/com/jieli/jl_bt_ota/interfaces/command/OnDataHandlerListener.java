/*
 * Receives what the data handler does not settle by itself, namely commands the device starts and
 * RCSP errors. RcspOpImpl forwards both to its OnRcspCallback.
 */
package com.jieli.jl_bt_ota.interfaces.command;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

/**
 * 指令处理器事件监听器
 */
public interface OnDataHandlerListener {
    void onReceivedCmd(BluetoothDevice device, CommandBase command);

    void onRCSPError(BluetoothDevice device, BaseError error);
}
