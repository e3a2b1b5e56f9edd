/*
 * Holds one process-wide BLE helper, created lazily by init with double-checked locking on the
 * volatile field. getInstance returns null until init runs and again after release, so callers
 * check isInit first.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.content.Context;

/**
 * 蓝牙通用管理器
 */

public class BluetoothAssistant extends BluetoothBle {
    private static volatile BluetoothAssistant instance;

    public static BluetoothAssistant getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            synchronized (BluetoothAssistant.class) {
                if (instance == null) {
                    instance = new BluetoothAssistant(context);
                }
            }
        }
    }

    private BluetoothAssistant(Context context) {
        super(context);
    }

    @Override
    public void release() {
        super.release();
        // Clearing the instance after releasing lets a later init build a fresh helper.
        instance = null;
    }

    public static boolean isInit() {
        return instance != null;
    }
}
