/*
 * Forwards BLE GATT and connection events to the OnBtBleListener instances held by
 * BaseCallbackHelper, with one method per event. Each method wraps the matching listener call,
 * with the same arguments, in a lambda and hands it to callbackEvent. Dispatch details such as
 * thread and listener order therefore come from the base helper, not from this class.
 */
package com.jieli.jl_bt_ota.tool.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/**
 * BLE事件回调管理器
 */
public class BtBleCallbackManager extends BaseCallbackHelper<OnBtBleListener> {

    /**
     * A device-level connection result, reported with the BluetoothDevice rather than a GATT
     * handle.
     */
    public void onBleConnection(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onBleConnection(device, status));
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        callbackEvent(callback -> callback.onConnectionStateChange(gatt, status, newState));
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        callbackEvent(callback -> callback.onServicesDiscovered(gatt, status));
    }

    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        callbackEvent(callback -> callback.onDescriptorRead(gatt, descriptor, status));
    }

    /**
     * Overload that passes the descriptor value as its own array; listeners receive it unchanged.
     */
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        callbackEvent(callback -> callback.onDescriptorRead(gatt, descriptor, status, value));
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        callbackEvent(callback -> callback.onDescriptorWrite(gatt, descriptor, status));
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        callbackEvent(callback -> callback.onCharacteristicRead(gatt, characteristic, status));
    }

    /**
     * Here the value array comes before status, unlike the descriptor overload that carries a
     * value; the order is kept as received when forwarding.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        callbackEvent(callback -> callback.onCharacteristicRead(gatt, characteristic, value, status));
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        callbackEvent(callback -> callback.onCharacteristicWrite(gatt, characteristic, status));
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        callbackEvent(callback -> callback.onCharacteristicChanged(gatt, characteristic));
    }

    /**
     * Overload that carries the changed bytes explicitly, whereas the two-argument form leaves
     * listeners to read them from the characteristic.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        callbackEvent(callback -> callback.onCharacteristicChanged(gatt, characteristic, value));
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        callbackEvent(callback -> callback.onMtuChanged(gatt, mtu, status));
    }

    /**
     * Both PHY update and PHY read pass the transmit and receive PHY values through without
     * conversion.
     */
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        callbackEvent(callback -> callback.onPhyUpdate(gatt, txPhy, rxPhy, status));
    }

    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        callbackEvent(callback -> callback.onPhyRead(gatt, txPhy, rxPhy, status));
    }

    /**
     * Forwards connection parameter changes; interval, latency and timeout are passed through
     * unconverted.
     */
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        callbackEvent(callback -> callback.onConnectionUpdated(gatt, interval, latency, timeout, status));
    }

    /**
     * Unlike the GATT events, this carries only the device, with no handle or status.
     */
    public void onSwitchBleDevice(BluetoothDevice device) {
        callbackEvent(callback -> callback.onSwitchBleDevice(device));
    }
}
