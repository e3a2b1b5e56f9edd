/*
 * Holds one service and characteristic pair to set up on a BLE link, along with the property mask
 * it needs. It also keeps a failure counter for descriptor writes, checked against a fixed limit
 * of three. The enable flag and the retry limit are constants, so the failure count is the only
 * state that changes.
 */
package com.jieli.jl_bt_ota.model.ble;

import java.util.UUID;

/**
 * BLE特征值配置
 */
public class BleCharacteristic {
    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    /**
     * 需要的属性掩码(BluetoothGattCharacteristic.PROPERTY_*), 至少存在其中之一
     */
    private final int requiredProperty;
    /**
     * 是否使能通知
     */
    private final boolean enable = true;
    /**
     * 描述符写入失败的重试次数限制
     */
    private final int retryLimit = 3;
    private int retryCount;

    public BleCharacteristic(UUID serviceUUID, UUID characteristicUUID, int requiredProperty) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.requiredProperty = requiredProperty;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public int getRequiredProperty() {
        return requiredProperty;
    }

    /**
     * True when the two masks share at least one bit; for example, requiredProperty 0x18 and
     * property 0x10 give 0x10, so the result is true.
     */
    public boolean hasProperty(int property) {
        return (requiredProperty & property) != 0;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    /**
     * 记录一次描述符写入失败
     *
     * @return 是否超过重试次数限制
     */
    public boolean isOverLimit() {
        // The counter is raised before the check, so with a limit of 3 the first three failures
        // return false and the fourth returns true; nothing here ever resets it.
        retryCount++;
        return retryCount > retryLimit;
    }

    @Override
    public String toString() {
        return "BleCharacteristic{" +
                "serviceUUID=" + serviceUUID +
                ", characteristicUUID=" + characteristicUUID +
                ", requiredProperty=" + requiredProperty +
                ", enable=" + enable +
                ", retryLimit=" + retryLimit +
                ", retryCount=" + retryCount +
                '}';
    }
}
