package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙链路监听器
 */
public interface OnBtListener {
    /**
     * 连接状态
     *
     * @param device 蓝牙设备
     * @param status 连接状态, 参考BluetoothProfile的状态
     */
    void onConnection(BluetoothDevice device, int status);

    /**
     * 收到设备数据
     *
     * @param device 蓝牙设备
     * @param data   数据
     */
    void onReceivedData(BluetoothDevice device, byte[] data);
}
