/*
 * Keeps a concurrent map from device address to an authentication flag; null devices are ignored
 * on writes and read as unauthenticated.
 */
package com.jieli.jl_bt_ota.tool;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备状态管理器: 按设备地址记录认证状态
 */
public class DeviceStatusManager {
    private final Map<String, Boolean> authStatus = new ConcurrentHashMap<>();

    public void updateDeviceIsAuth(BluetoothDevice device, boolean isAuth) {
        if (device == null) return;
        // A later update for the same address overwrites the earlier flag.
        authStatus.put(device.getAddress(), isAuth);
    }

    public boolean isAuthDevice(BluetoothDevice device) {
        // Only a stored TRUE counts; an unknown address and a stored false both give false.
        return device != null && Boolean.TRUE.equals(authStatus.get(device.getAddress()));
    }

    public void removeDevice(BluetoothDevice device) {
        if (device == null) return;
        authStatus.remove(device.getAddress());
    }

    public void release() {
        authStatus.clear();
    }
}
