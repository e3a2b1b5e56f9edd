package com.jieli.jl_bt_ota.constant;

import java.util.UUID;

/**
 * 蓝牙常量
 */
public class BluetoothConstant {
    /**
     * 客户端特征配置描述符(CCC)
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
