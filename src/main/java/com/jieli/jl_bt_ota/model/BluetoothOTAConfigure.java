/*
 * A configuration type with no fields. createDefault returns a new instance on each call, and
 * toString prints an empty body.
 */
package com.jieli.jl_bt_ota.model;

/**
 * 蓝牙OTA配置
 */
public class BluetoothOTAConfigure {

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    @Override
    public String toString() {
        return "BluetoothOTAConfigure{}";
    }
}
