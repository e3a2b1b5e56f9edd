package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙链路代理, 由库的调用者实现
 */
public interface IBtProxy {
    /**
     * 发送数据
     *
     * @param device 蓝牙设备
     * @param data   数据
     * @return 是否发送成功
     */
    boolean writeData(BluetoothDevice device, byte[] data);

    void registerBtListener(OnBtListener listener);

    void unregisterBtListener(OnBtListener listener);
}
