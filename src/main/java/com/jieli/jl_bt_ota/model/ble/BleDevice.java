/*
 * Pairs a Bluetooth device with its connection parameters and tracks the live link state: the
 * profile connection state, an in-use flag, the negotiated MTU and the GATT handle. Setters return
 * this, so several updates can be chained in one expression. The retry check is delegated to the
 * BleConnectParam the device was built with.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * BLE设备信息
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final BleConnectParam connectParam;
    /**
     * Starts disconnected; isConnected is true only for STATE_CONNECTED, so the connecting and
     * disconnecting states both count as not connected.
     */
    private int connection = BluetoothProfile.STATE_DISCONNECTED;
    private boolean using;
    /**
     * Defaults to 20 bytes, the same figure as the default request size in BleConnectParam, until
     * setBleMtu records another value.
     */
    private int bleMtu = 20;
    private BluetoothGatt bluetoothGatt;

    public BleDevice(BluetoothDevice device, BleConnectParam connectParam) {
        this.device = device;
        this.connectParam = connectParam;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BleConnectParam getConnectParam() {
        return connectParam;
    }

    public int getConnection() {
        return connection;
    }

    public BleDevice setConnection(int connection) {
        this.connection = connection;
        return this;
    }

    public boolean isConnected() {
        return connection == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isUsing() {
        return using;
    }

    public BleDevice setUsing(boolean using) {
        this.using = using;
        return this;
    }

    public int getBleMtu() {
        return bleMtu;
    }

    public BleDevice setBleMtu(int bleMtu) {
        this.bleMtu = bleMtu;
        return this;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public BleDevice setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
        return this;
    }

    /**
     * 是否是经典蓝牙(BR/EDR)上的ATT连接, 此时无法请求MTU
     */
    public boolean isConnectATT() {
        return connectParam.getTransport() == BluetoothDevice.TRANSPORT_BREDR;
    }

    /**
     * 是否已没有重试机会
     */
    public boolean isOverRetryLimit() {
        // Spends one retry from the parameters on each call, so BleDevice objects built with the
        // same BleConnectParam share one budget.
        return !connectParam.canRetry();
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "device=" + device +
                ", connection=" + connection +
                ", using=" + using +
                ", bleMtu=" + bleMtu +
                ", bluetoothGatt=" + bluetoothGatt +
                ", connectParam=" + connectParam +
                '}';
    }
}
