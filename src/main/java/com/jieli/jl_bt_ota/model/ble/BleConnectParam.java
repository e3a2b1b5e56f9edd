/*
 * Collects the settings for one BLE connection in a chainable builder: a fixed LE transport and 1M
 * PHY, the characteristics to configure, the MTU request, reconnect permission, a timeout and a
 * retry budget. canRetry both checks and spends that budget, so each call counts as one attempt.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE连接参数
 */
public class BleConnectParam {
    private final int transport = BluetoothDevice.TRANSPORT_LE;
    private final int preferredPhy = BluetoothDevice.PHY_LE_1M_MASK;
    /**
     * The getter returns this list itself, so callers can change it; addBleCharacteristic appends
     * in call order and keeps duplicates.
     */
    private final List<BleCharacteristic> bleCharacteristicList = new ArrayList<>();
    /**
     * 是否需要调整MTU
     */
    private boolean needChangeBleMtu;
    /**
     * 请求的MTU(有效数据长度, 不含3字节ATT头)
     */
    private int requestMtu = 20;
    /**
     * 是否允许重连
     */
    private boolean reconnect = true;
    /**
     * Limit on reconnect attempts; setRetryLimit does not reset retryCount, so lowering the limit
     * below the attempts already used leaves no retries.
     */
    private int retryLimit = 3;
    private int retryCount;
    /**
     * 连接超时时间(毫秒)
     */
    private int timeout = 25000;

    public int getTransport() {
        return transport;
    }

    public int getPreferredPhy() {
        return preferredPhy;
    }

    public List<BleCharacteristic> getBleCharacteristicList() {
        return bleCharacteristicList;
    }

    public BleConnectParam addBleCharacteristic(BleCharacteristic characteristic) {
        // Null entries are dropped silently, so the list never holds null.
        if (characteristic != null) bleCharacteristicList.add(characteristic);
        return this;
    }

    public boolean isNeedChangeBleMtu() {
        return needChangeBleMtu;
    }

    public BleConnectParam setNeedChangeBleMtu(boolean needChangeBleMtu) {
        this.needChangeBleMtu = needChangeBleMtu;
        return this;
    }

    public int getRequestMtu() {
        return requestMtu;
    }

    public BleConnectParam setRequestMtu(int requestMtu) {
        this.requestMtu = requestMtu;
        return this;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public BleConnectParam setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
        return this;
    }

    public BleConnectParam setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
        return this;
    }

    /**
     * 使用一次重试机会
     *
     * @return 是否还有重试机会
     */
    public boolean canRetry() {
        // With the default limit of 3, the first three calls return true and raise retryCount to
        // 3, and every later call returns false; a limit of 0 or less refuses at once.
        if (retryCount >= retryLimit) return false;
        retryCount++;
        return true;
    }

    public int getTimeout() {
        return timeout;
    }

    public BleConnectParam setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public String toString() {
        return "BleConnectParam{" +
                "transport=" + transport +
                ", preferredPhy=" + preferredPhy +
                ", bleCharacteristicList=" + bleCharacteristicList +
                ", needChangeBleMtu=" + needChangeBleMtu +
                ", requestMtu=" + requestMtu +
                ", reconnect=" + reconnect +
                ", retryLimit=" + retryLimit +
                ", retryCount=" + retryCount +
                ", timeout=" + timeout +
                '}';
    }
}
