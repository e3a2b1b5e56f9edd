/*
 * A package-private layer over BluetoothBase that only passes the Context to its superclass.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.content.Context;

/**
 * 经典蓝牙协议层, BLE功能在其上实现
 */
class BluetoothBreProfiles extends BluetoothBase {

    public BluetoothBreProfiles(Context context) {
        super(context);
    }
}
