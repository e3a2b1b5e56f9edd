/*
 * Mirrors the BluetoothGattCallback events and adds two device-level events. Each is an empty
 * default method, so a listener overrides only what it needs, as the example's BleLinkProxy does
 * with onBleConnection and the value-carrying onCharacteristicChanged.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * BLE事件监听器, 按需重写
 */
public interface OnBtBleListener {
    /**
     * Takes a device rather than a GATT handle; the example compares the status with
     * BluetoothProfile states.
     */
    default void onBleConnection(BluetoothDevice device, int status) {
    }

    default void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    default void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    default void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Reads and changes each have two overloads, an older form without a value array and a form
     * that passes the bytes. An implementer that overrides only one form receives nothing from
     * calls to the other.
     */
    default void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
    }

    default void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    default void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * The argument order differs from the descriptor overload: here the value comes before the
     * status, while onDescriptorRead takes the status first.
     */
    default void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    }

    default void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    default void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * This value-carrying form is the one BleLinkProxy overrides to forward notify data.
     */
    default void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    default void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    default void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    default void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    default void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
    }

    default void onSwitchBleDevice(BluetoothDevice device) {
    }
}
