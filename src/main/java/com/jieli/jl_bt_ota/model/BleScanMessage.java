/*
 * A scan result type that holds no fields; toString always returns "BleScanMessage{}".
 */
package com.jieli.jl_bt_ota.model;

/**
 * BLE扫描信息
 */
public class BleScanMessage {

    @Override
    public String toString() {
        return "BleScanMessage{}";
    }
}
