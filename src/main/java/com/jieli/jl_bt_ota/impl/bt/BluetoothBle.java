/*
 * Manages BLE GATT connections on Android, keeping one BleDevice entry per MAC address that holds
 * the connect parameters, the open BluetoothGatt, the connection state, the payload MTU and an
 * in-use flag. A connect runs as a chain: connectBluetoothGatt marks the device CONNECTING and
 * opens GATT, handleBleConnection starts service discovery, and handleServicesDiscovered queues
 * the notify/indicate characteristics. enableNextCharacteristic and onBleNotificationStatus then
 * enable those one at a time, adjustMtuIfNeeded and handleMtuChanged tune the MTU, and
 * dealWithBleConnected finally reports CONNECTED. Each step is guarded by a delayed mUIHandler
 * message that handleMessageEvent turns into a disconnect, retry or fallback. Outgoing data goes
 * through a SendBleDataThread, which calls back into writeBleData; write results come back through
 * onCharacteristicWrite to wake it. The characteristic queue, connect start time and pending
 * device are single fields shared by every device.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.constant.GattError;
import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.model.ble.BleCharacteristic;
import com.jieli.jl_bt_ota.model.ble.BleConnectParam;
import com.jieli.jl_bt_ota.model.ble.BleDevice;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.model.ble.BleSendTask;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.ble.SendBleDataThread;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.jieli.jl_bt_ota.util.UuidUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * <p>Description: 蓝牙BLE功能实现</p>
 */
class BluetoothBle extends BluetoothBreProfiles {
    /**
     * Listens for ACL link events; registered by the constructor and unregistered in release.
     */
    private BluetoothBleReceiver receiver;
    /**
     * Message codes for delayed tasks on mUIHandler; each message carries the BluetoothDevice in
     * msg.obj and is dispatched in handleMessageEvent.
     */
    private static final int MSG_CONNECT_TIMEOUT = 0x3001;
    private static final int MSG_DISCOVERY_TIMEOUT = 0x3002;
    private static final int MSG_ADJUST_MTU_TIMEOUT = 0x3003;
    private static final int MSG_DISCONNECT_TIMEOUT = 0x3004;
    /**
     * Also serves as a marker: while a MSG_RECONNECT is queued, handleBleConnection treats the
     * next disconnect as deliberate and reconnects instead of reporting a plain disconnect.
     */
    private static final int MSG_RECONNECT = 0x3005;
    /**
     * Delay before a retry is sent after a disconnect that qualifies for reconnection.
     */
    private static final int RECONNECT_DELAY_MS = 2000; // 重连延迟时间（毫秒）

    /**
     * Window, counted from connectStartTime, in which an error disconnect may still be retried.
     * For example, with a start at t, a disconnect at t+30000 is past t+25000, so timeout is true
     * and no retry is made.
     */
    private static final long CONNECT_TIMEOUT_MS = 25000L; // 蓝牙连接超时时间（毫秒）

    /**
     * Set when a connect attempt proceeds and reset to 0 by notifyBleConnectStatus on any
     * non-CONNECTING state. A value of 0 makes canTimeout false, which blocks the error-status
     * retry path.
     */
    private long connectStartTime; // 连接开始时间
    /**
     * Device to connect once the current connecting or in-use device has gone. It is cleared when
     * that device itself reaches a non-CONNECTING state.
     */
    private volatile BluetoothDevice pendingDevice; // 等待连接的设备
    /**
     * Created on the first CONNECTED report; the field is set back to null only by the thread's
     * own exit callback.
     */
    private SendBleDataThread sendDataThread;
    /**
     * Keyed by device address; an entry exists from the first connect attempt until
     * removeBleDevice drops it on DISCONNECTED.
     */
    private final Map<String, BleDevice> bleDevices = Collections.synchronizedMap(new HashMap<>());
    /**
     * One queue for all devices: its head is the characteristic whose CCC descriptor is being
     * written. The head is removed only after a successful onDescriptorWrite.
     */
    private final Queue<BleCharacteristic> characteristicQueue = new LinkedList<>();

    /**
     * Fans raw GATT callbacks, connection states and device switches out to the registered
     * OnBtBleListener objects.
     */
    private final BtBleCallbackManager callbackManager = new BtBleCallbackManager();

    public BluetoothBle(Context context) {
        super(context);
        registerReceiver();
    }

    /**
     * Used when the adapter turns off and on release. Only devices in the connected list are
     * touched, and GATT calls are skipped when Bluetooth is already disabled. Listeners get
     * DISCONNECTED directly instead of through notifyBleConnectStatus, then the whole map is
     * cleared and the send thread is stopped.
     */
    private void disconnectAll() {
        List<BluetoothDevice> bleDeviceList = getConnectedBleDevices();
        for (BluetoothDevice device : bleDeviceList) {
            BluetoothGatt gatt = getDeviceGatt(device);
            if (gatt == null) continue;
            if (BluetoothUtil.isBluetoothEnable()) {
                gatt.disconnect();
                closeGatt(gatt);
            }
            callbackManager.onBleConnection(device, BluetoothProfile.STATE_DISCONNECTED);
        }
        bleDevices.clear();
        stopSendThread();
    }

    /**
     * One callback object is shared by every connection; on API levels above 26 connectGatt passes
     * mUIHandler, so these methods run on that handler's thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            BluetoothDevice device = gatt.getDevice();
            JL_Log.i(TAG, "onConnectionStateChange", CommonUtil.formatString("device: %s, status = %d, newState = %d.",
                    printBtDeviceInfo(device), status, newState));
            // All connection-state logic, including retries, lives in handleBleConnection.
            handleBleConnection(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == null || gatt.getDevice() == null) return;
            BluetoothDevice device = gatt.getDevice();
            // Discovery answered, so the timeout is cancelled first; otherwise
            // MSG_DISCOVERY_TIMEOUT would run handleServicesDiscovered a second time.
            removeTimeoutTask(MSG_DISCOVERY_TIMEOUT);
            BluetoothUtil.printBleGattServices(mContext, device, gatt, status);
            handleServicesDiscovered(gatt, status);
        }

        // Overload with the value passed directly, used on newer Android releases; the older
        // overload leaves the value inside the descriptor.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            callbackManager.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callbackManager.onDescriptorRead(gatt, descriptor, status);
        }


        // Legacy overload: the value is read from the characteristic object, and listeners are
        // reached only through handleCharacteristicRead.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null
                    || characteristic.getService() == null) return;
            handleCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The newer overload tells listeners twice: once here with the value, then again in
            // the three-argument form through handleCharacteristicRead.
            callbackManager.onCharacteristicRead(gatt, characteristic, value, status);
            handleCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null
                    || characteristic.getService() == null) return;
            BluetoothDevice device = gatt.getDevice();
            UUID serviceUUID = characteristic.getService().getUuid();
            UUID characteristicUUID = characteristic.getUuid();
            byte[] data = characteristic.getValue();
            JL_Log.i(TAG, "onCharacteristicWrite", CommonUtil.formatString(">>> device = %s, service = %s, characteristic = %s, status = %d,\n data : [%s].",
                    printBtDeviceInfo(gatt.getDevice(), false), UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID),
                    status, CHexConver.byte2HexStr(data)));
            // The send thread is woken with the write status before listeners hear about it, so it
            // can move on to the next packet.
            notifySendThreadStatus(device, serviceUUID, characteristicUUID, status, data);
            callbackManager.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null
                    || characteristic.getService() == null) return;
            // Legacy overload: the notified data is taken from the characteristic object.
            handleCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // As with reads, listeners get the value here and then again in the two-argument form
            // from handleCharacteristicChanged.
            callbackManager.onCharacteristicChanged(gatt, characteristic, value);
            handleCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == null || gatt.getDevice() == null || descriptor == null || descriptor.getCharacteristic() == null)
                return;
            BluetoothDevice device = gatt.getDevice();
            callbackManager.onDescriptorWrite(gatt, descriptor, status); //回调操作结果。
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            UUID characteristicUUID = null, serviceUUID = null;
            if (characteristic != null) {
                characteristicUUID = characteristic.getUuid();
                serviceUUID = characteristic.getService().getUuid();
            }
            JL_Log.d(TAG, "onDescriptorWrite", CommonUtil.formatString("device: %s, serviceUUID: %s, characteristicUuid: %s, status = %d.",
                    device, UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID), status));
            // Only a GATT_SUCCESS status lets the characteristic queue advance; any other status
            // goes down the retry-or-disconnect path.
            onBleNotificationStatus(device, serviceUUID, characteristicUUID, (status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (gatt == null || gatt.getDevice() == null) return;
            BluetoothDevice device = gatt.getDevice();
            // Stored MTUs are payload sizes: the 3-byte ATT header is removed, so an ATT MTU of
            // 247 becomes 244. The default of 20 matches an ATT MTU of 23, and requestBleMtu adds
            // the 3 back.
            int newMtu = mtu - 3;
            JL_Log.i(TAG, "onMtuChanged", "device : " + printBtDeviceInfo(device) + ", real mtu = " + newMtu + ", status = " + status);
            // Listeners see the raw ATT MTU here and the payload size again from handleMtuChanged.
            callbackManager.onMtuChanged(gatt, mtu, status);
            // Checked before handleMtuChanged removes the timeout, so it tells whether this change
            // answers a request made during setup. An MTU change with no pending request does not
            // finish the connection.
            handleMtuChanged(device, newMtu, status, mUIHandler.hasMessages(MSG_ADJUST_MTU_TIMEOUT));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            JL_Log.d(TAG, "onPhyUpdate", CommonUtil.formatString("txPhy = %d, rxPhy = %d, status = %d", txPhy, rxPhy, status));
            callbackManager.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            JL_Log.d(TAG, "onPhyRead", CommonUtil.formatString("txPhy = %d, rxPhy = %d, status = %d", txPhy, rxPhy, status));
            callbackManager.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            if (gatt == null || gatt.getDevice() == null) return;
            BluetoothDevice device = gatt.getDevice();
            JL_Log.w(TAG, "onConnectionUpdated", CommonUtil.formatString("device: %s, interval = %d, latency = %d, timeout = %d, status = %d.",
                    printBtDeviceInfo(device), interval, latency, timeout, status));
            // Only logged and forwarded; connection parameters do not affect the state handled
            // here.
            callbackManager.onConnectionUpdated(gatt, interval, latency, timeout, status);
        }
    };

    /**
     * Opens a direct connection (autoConnect false) with the transport and preferred PHY from the
     * parameters. Above API 26 callbacks are bound to mUIHandler; on 26 the PHY is passed without
     * a handler; below that only the transport is passed. Any exception thrown by connectGatt is
     * caught, and null is returned when no BluetoothGatt was created.
     */
    private BluetoothGatt connectGatt(BluetoothDevice device, BleConnectParam bleParam) {
        int transport = bleParam.getTransport();
        int phy = bleParam.getPreferredPhy();
        JL_Log.d(TAG, "connectBluetoothGatt", "transport : " + BluetoothUtil.printTransport(transport) + ", preferredPhy : " + phy);
        BluetoothGatt gatt = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) { //api: 26
                gatt = device.connectGatt(mContext, false, gattCallback, transport, phy, mUIHandler); //连接蓝牙
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                gatt = device.connectGatt(mContext, false, gattCallback, transport, phy);
            } else {
                gatt = device.connectGatt(mContext, false, gattCallback, transport);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (gatt == null) {
            JL_Log.i(TAG, "connectBluetoothGatt", "Failed to connect ble.");
            return null;
        }
        return gatt;
    }

    /**
     * Returns null for a null device or for an address with no entry in bleDevices.
     */
    private BleDevice getBleDevice(BluetoothDevice device) {
        if (device == null) return null;
        return bleDevices.get(device.getAddress());
    }

    /**
     * Linear scan of the connected list using BluetoothUtil.deviceEquals for the comparison.
     */
    private boolean containsConnectedDevice(BluetoothDevice device) {
        List<BluetoothDevice> connectedDeviceList = getConnectedBleDevices();
        for (BluetoothDevice btDevice : connectedDeviceList) {
            if (BluetoothUtil.deviceEquals(btDevice, device)) return true;
        }
        return false;
    }

    /**
     * No-op while a thread object exists. The thread fetches the payload MTU and performs each
     * write through these two callbacks into this class.
     */
    private void startSendThread() {
        if (sendDataThread == null) {
            sendDataThread = new SendBleDataThread(new SendBleDataThread.IBleOperation() {
                @Override
                public int getBleMtu(BluetoothDevice device) {
                    return BluetoothBle.this.getBleMtu(device);
                }

                @Override
                public boolean writeBleData(BleSendParam param) {
                    return BluetoothBle.this.writeBleData(param);
                }
            }, threadState -> {
                // 线程结束后释放引用
                if (threadState.getState() == 0) {
                    // The id check clears the field only if it still points to the thread that
                    // reported the state.
                    if (sendDataThread != null && sendDataThread.getId() == threadState.getId()) {
                        sendDataThread = null;
                    }
                }
            });
            sendDataThread.start();
        }
    }

    /**
     * Only asks the thread to stop; the field stays set until the thread's state callback clears
     * it.
     */
    private void stopSendThread() {
        if (sendDataThread != null) {
            sendDataThread.stopThread();
        }
    }

    /**
     * Works on the queue head without removing it, so a failed write can be retried on the same
     * entry. An empty queue means all characteristics are enabled, and setup moves on to the MTU
     * step. The descriptor write is started on the main thread, and a failure to start it drops
     * the whole connection.
     */
    private void enableNextCharacteristic(BluetoothDevice device) {
        if (characteristicQueue.isEmpty()) {
            JL_Log.d(TAG, "enableBleCharacteristic", "characteristicsTaskQueue is empty.");
            adjustMtuIfNeeded(device);
            return;
        }
        BleCharacteristic task = characteristicQueue.peek();
        JL_Log.d(TAG, "enableBleCharacteristic", "next task. " + task);
        runOnMainThread(() -> {
            boolean result = switchBleCharacteristic(getDeviceGatt(device), task);
            if (!result) {
                JL_Log.d(TAG, "enableBleCharacteristic", "Failed to enable characteristic.");
                forceDisconnect(device);
            }
        });
    }

    /**
     * Wall-clock milliseconds; only compared against connectStartTime for the retry window.
     */
    private long getCurrentTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * 获取特征值的CCC描述符
     *
     * @param characteristic 特征值
     * @param attribute      特征值属性
     * @return 描述对象
     */
    private BluetoothGattDescriptor getCccDescriptor(BluetoothGattCharacteristic characteristic, int attribute) {
        if (characteristic == null) return null;
        // Null unless the characteristic has at least one of the required property bits.
        if ((attribute & characteristic.getProperties()) == 0) return null;
        return characteristic.getDescriptor(BluetoothConstant.UUID_CLIENT_CHARACTERISTIC_CONFIG);
    }

    /**
     * Issues the descriptor write while the parent characteristic is set to WRITE_TYPE_DEFAULT,
     * then restores the caller's write type so later data writes keep their type. True only means
     * the write was queued; the outcome arrives in onDescriptorWrite.
     */
    private boolean writeDescriptorWorkaround(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        boolean result = false;
        if (gatt != null && descriptor != null) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            int originalWriteType = characteristic.getWriteType();
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            result = gatt.writeDescriptor(descriptor);
            characteristic.setWriteType(originalWriteType); // Restore the original write type
        }
        return result;
    }

    /**
     * Retries by recursion, setting the value only on the first call (isValueSet false). With
     * maxRetries 3, a write that keeps failing is tried at retryCount 0, 1, 2 and 3, and gives up
     * once retryCount reaches 4. That makes at most maxRetries+1 attempts with 100 ms sleeps
     * between them, which block the calling thread. A failed setValue returns false without any
     * write.
     */
    private boolean tryToWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value, int retryCount, int maxRetries, boolean isValueSet) {
        boolean result = isValueSet;
        if (!result) {
            result = descriptor.setValue(value);
        }
        if (result) {
            boolean isWriteSuccessful = writeDescriptorWorkaround(gatt, descriptor);
            JL_Log.d(TAG, "tryToWriteDescriptor", "writeDescriptorWorkaround : " + isWriteSuccessful);
            if (!isWriteSuccessful) {
                retryCount++;
                if (retryCount > maxRetries) {
                    JL_Log.d(TAG, "tryToWriteDescriptor", CommonUtil.formatString("The number of failures exceeded the limit(%d).", maxRetries));
                    return false;
                }
                JL_Log.d(TAG, "tryToWriteDescriptor", "retryCount : " + retryCount);
                SystemClock.sleep(100);
                return tryToWriteDescriptor(gatt, descriptor, value, retryCount, maxRetries, true);
            }
        }

        return result;
    }

    /**
     * 添加发送蓝牙数据任务到线程中
     *
     * @param task 发送任务
     */
    private void dispatchSendTask(BleSendTask task) {
        boolean isFailed = true;
        if (sendDataThread != null && containsConnectedDevice(task.getDevice())) {
            // The callback reports failure when there is no send thread, the device is not
            // connected, or the thread rejects the task.
            isFailed = !sendDataThread.addSendTask(task);
        }
        // The failure callback runs synchronously on the caller's thread with success false and
        // the original data.
        if (isFailed) {
            OnBleSendDataCallback callback = task.getCallback();
            if (callback != null)
                callback.onResult(task.getDevice(), task.getServiceUUID(), task.getCharacteristicUUID(), false, task.getData());
        }
    }

    /**
     * The write result reaches the thread only while it is running; otherwise it is dropped.
     */
    private void notifySendThreadStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status, byte[] data) {
        if (sendDataThread != null && sendDataThread.isRunning()) {
            sendDataThread.wakeupSendThread(new BleSendTask(device, serviceUUID, characteristicUUID, data).setStatus(status));
        }
    }

    /**
     * Null before a connect attempt has stored a gatt and after the entry has been removed or its
     * gatt cleared.
     */
    public BluetoothGatt getDeviceGatt(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return null;
        return bleDevice.getBluetoothGatt();
    }

    /**
     * Listeners are told first, whatever the status. A configured characteristic counts as found
     * when its service and characteristic exist and share at least one required property bit. Only
     * the ones configured for notify or indicate are queued. For example, a write characteristic
     * plus a notify characteristic both count as found, but only the notify one is enabled. If
     * none match, the device is disconnected; if none are configured, setup goes straight to the
     * MTU step.
     */
    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        callbackManager.onServicesDiscovered(gatt, status);
        if (gatt == null || gatt.getServices() == null || gatt.getDevice() == null)
            return;
        BluetoothDevice device = gatt.getDevice();
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        // The queue is rebuilt on each discovery, including the one triggered by
        // MSG_DISCOVERY_TIMEOUT, so stale entries from an earlier pass never remain.
        characteristicQueue.clear();
        List<BleCharacteristic> characteristicList = bleDevice.getConnectParam().getBleCharacteristicList();
        if (characteristicList.isEmpty()) {
            JL_Log.d(TAG, "onBleServiceDiscovery", "none character list. Callback connection successful.");

            adjustMtuIfNeeded(device);
            return;
        }
        boolean isServiceFound = false;
        for (BluetoothGattService serviceItem : gatt.getServices()) {
            for (BleCharacteristic characteristicItem : characteristicList) {
                if (!UuidUtil.equalUUID(serviceItem.getUuid(), characteristicItem.getServiceUUID()))
                    continue;
                BluetoothGattCharacteristic gattCharacteristic = serviceItem.getCharacteristic(characteristicItem.getCharacteristicUUID());
                if (gattCharacteristic == null) continue;
                if ((gattCharacteristic.getProperties() & characteristicItem.getRequiredProperty()) == 0)
                    continue; // 不存在任何属性则跳过

                boolean needNotify = characteristicItem.hasProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                boolean needIndicate = characteristicItem.hasProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE);
                if (needNotify || needIndicate) {
                    characteristicQueue.add(characteristicItem);
                }
                isServiceFound = true;
            }
        }
        JL_Log.d(TAG, "onBleServiceDiscovery", "isServiceFound : " + isServiceFound);
        if (!isServiceFound) {
            forceDisconnect(device);
            return;
        }
        enableNextCharacteristic(device);
    }

    /**
     * An MTU request is made only if the parameters ask for one and the requested payload is above
     * the default 20. A request of 20 reports CONNECTED at once.
     */
    private void adjustMtuIfNeeded(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (null == bleDevice) return;
        boolean isNeedChangeBleMtu = bleDevice.getConnectParam().isNeedChangeBleMtu() && bleDevice.getConnectParam().getRequestMtu() > 20;
        dealWithBleConnected(device, isNeedChangeBleMtu);
    }

    /**
     * An existing entry is reused as is, so a later connect with different parameters keeps the
     * stored ones.
     */
    private BleDevice getOrCreateBleDevice(BluetoothDevice device, BleConnectParam bleParam) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) {
            bleDevice = new BleDevice(device, bleParam);
            bleDevices.put(device.getAddress(), bleDevice);
        }
        return bleDevice;
    }

    /**
     * Central state transition for one device; a repeated state is ignored. The device's state
     * stays CONNECTING through GATT connect, discovery, descriptor writes and the MTU request, so
     * the connect timeout covers that whole setup.
     */
    private void notifyBleConnectStatus(BluetoothDevice device, int newState) {
        BleDevice bleDevice = getBleDevice(device);
        if (null == bleDevice) return;
        int previousState = bleDevice.getConnection();
        JL_Log.d(TAG, "notifyBleConnectStatus", "previousState = " + BluetoothUtil.printBtConnectionState(previousState)
                + ", state = " + BluetoothUtil.printBtConnectionState(newState) + ",\n " + bleDevice);
        if (previousState == newState) return;
        if (newState != BluetoothProfile.STATE_CONNECTING) {
            // Read before setConnection changes the state, so the device leaving CONNECTING is
            // still returned and its connect timeout can be cancelled.
            BluetoothDevice connectingBleDevice = getConnectingBleDevice();
            if (BluetoothUtil.deviceEquals(device, connectingBleDevice)) {
                removeTimeoutTask(MSG_CONNECT_TIMEOUT);
            }
            if (BluetoothUtil.deviceEquals(device, pendingDevice)) {
                removeTimeoutTask(MSG_RECONNECT);
                pendingDevice = null;
            }
            // Leaving CONNECTING ends the retry window and drops any unfinished characteristic
            // setup.
            connectStartTime = 0;
            characteristicQueue.clear();
        }
        bleDevice.setConnection(newState);
        BluetoothDevice usingBleDevice = getUsingBleDevice();
        List<BluetoothDevice> connectedBleDevices;
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // The entry and its gatt are dropped, so later lookups for this device return
                // null.
                removeBleDevice(device);
                connectedBleDevices = getConnectedBleDevices();
                if (connectedBleDevices.isEmpty()) {
                    stopSendThread();
                } else {
                    if (BluetoothUtil.deviceEquals(usingBleDevice, device)) {
                        // The list follows the map's iteration order, not the order in which
                        // devices connected.
                        switchConnectedBleDevice(connectedBleDevices.get(connectedBleDevices.size() - 1));
                    }
                }
                break;
            case BluetoothProfile.STATE_CONNECTED:
                // The first device to connect becomes the in-use device; later ones do not replace
                // it.
                if (usingBleDevice == null) {
                    switchConnectedBleDevice(device);
                }
                startSendThread();
                break;
            default:
                break;
        }
        // Listeners are told only after the internal state and send thread have been updated.
        callbackManager.onBleConnection(device, newState);
    }

    private void removeBleDevice(BluetoothDevice device) {
        if (device == null) return;
        BleDevice bleDevice = bleDevices.remove(device.getAddress());
        if (bleDevice == null) return;
        BluetoothGatt gatt = bleDevice.getBluetoothGatt();
        if (gatt != null) {
            closeGatt(gatt);
        }
        // The removed object is also reset to defaults: no gatt, not in use, payload 20 and
        // disconnected.
        bleDevice.setBluetoothGatt(null)
                .setUsing(false)
                .setBleMtu(20)
                .setConnection(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void closeGatt(BluetoothGatt gatt) {
        // Does nothing without the connect permission; otherwise the device cache is refreshed
        // through BluetoothUtil before the gatt is closed.
        if (gatt == null || !CommonUtil.checkHasConnectPermission(mContext)) return;
        BluetoothUtil.refreshBleDeviceCache(mContext, gatt);
        gatt.close();
    }

    /**
     * A failed status keeps the previous payload MTU, while listeners still get the reported
     * value. When the device is still CONNECTING and this answers the setup request, the
     * connection is completed without another MTU request.
     */
    private void handleMtuChanged(BluetoothDevice device, int mtu, int status, boolean isMtuRequestPending) {
        removeTimeoutTask(MSG_ADJUST_MTU_TIMEOUT);
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice != null && status == BluetoothGatt.GATT_SUCCESS) {
            bleDevice.setBleMtu(mtu);
        }
        callbackManager.onMtuChanged(getDeviceGatt(device), mtu, status);
        //是否需要为连接上的蓝牙设置最优的mtu。
        if (bleDevice != null && bleDevice.getConnection() == BluetoothProfile.STATE_CONNECTING && isMtuRequestPending) {
            dealWithBleConnected(device, false);
        }
    }

    private void resetBleMtu(BluetoothDevice device) {
        // This reports success with the default payload of 20 and isMtuRequestPending true. A
        // failed or timed-out MTU request therefore still moves a connecting device to CONNECTED
        // instead of leaving it stuck in CONNECTING.
        handleMtuChanged(device, 20, BluetoothGatt.GATT_SUCCESS, true);
    }

    /**
     * Guarded so a second call does not unregister twice.
     */
    private void unregisterReceiver() {
        if (receiver != null && mContext != null) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * With isNeedChangeBleMtu false, this reports CONNECTED. When isConnectATT is set, no request
     * is sent: the requested size is taken as granted and reported to listeners. When
     * requestBleMtu returns true, completion waits for onMtuChanged or the MTU timeout. When it
     * returns false, CONNECTED is reported with the current MTU.
     */
    private void dealWithBleConnected(BluetoothDevice device, boolean isNeedChangeBleMtu) {
        JL_Log.d(TAG, "dealWithBleConnected", "device : " + device + ", isNeedChangeMtu = " + isNeedChangeBleMtu);
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice != null) {
            if (isNeedChangeBleMtu) {
                int requestMtuValue = bleDevice.getConnectParam().getRequestMtu();
                //快速连接上蓝牙后，设置一次最优的mtu值。
                if (bleDevice.isConnectATT()) {
                    bleDevice.setBleMtu(requestMtuValue);
                    callbackManager.onMtuChanged(bleDevice.getBluetoothGatt(), requestMtuValue, BluetoothGatt.GATT_SUCCESS);
                    dealWithBleConnected(device, false);
                    return;
                }
                if (requestBleMtu(device, requestMtuValue)) return;
            }
            notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTED);
        }
    }

    /**
     * A deliberate reconnect (needReconnect) is always allowed. Otherwise only status 133
     * qualifies, and only if the parameters allow reconnecting and retrying and the attempt is
     * inside the window. For example, status 133 five seconds after the start is retried, while
     * any other status is not.
     */
    private boolean isAllowReconnectBle(BluetoothDevice device, BleDevice bleDevice, int statusCode, boolean needReconnect,
                                        boolean canTimeout, boolean timeout) {
        boolean isAllowReconnect = needReconnect || (statusCode == 133
                && bleDevice.getConnectParam().isReconnect()
                && bleDevice.getConnectParam().canRetry()
                && canTimeout && !timeout);
        JL_Log.d(TAG, "handleBleConnection", "mac : " + device
                + ", needReconnect : " + needReconnect
                + ", canTimeout : " + canTimeout
                + ", timeout : " + timeout
                + ", isAllowReconnect = " + isAllowReconnect);
        return isAllowReconnect;
    }

    /**
     * The queued MSG_RECONNECT both marks the coming disconnect as deliberate and acts as a
     * fallback after OPERATION_TIMEOUT. If the disconnect cannot start, forceDisconnect reports
     * DISCONNECTED, which clears pendingDevice and removes this message.
     */
    private void reconnectBleDevice(BluetoothDevice device) {
        JL_Log.d(TAG, "reconnectBleDevice", CommonUtil.formatString("Prepare to reconnect the device[%s].", printBtDeviceInfo(device)));
        pendingDevice = device;
        executeTimeoutTask(MSG_RECONNECT, device, OPERATION_TIMEOUT);
        forceDisconnect(device);
    }

    /**
     * A CONNECTED state with an error status, and any state other than CONNECTED, CONNECTING or
     * DISCONNECTED, is ignored.
     */
    private void handleBleConnection(BluetoothGatt gatt, int status, int newState) {
        callbackManager.onConnectionStateChange(gatt, status, newState);
        BluetoothDevice device = gatt.getDevice();
        if (isInvalidEnv("handleBleConnection", device)) return;
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // The discovery timeout is queued before discoverServices, so a lost discovery
            // callback is still handled.
            bleDevice.setBluetoothGatt(gatt);
            //发现服务进行超时处理
            executeTimeoutTask(MSG_DISCOVERY_TIMEOUT, device, OPERATION_TIMEOUT);
            boolean result = gatt.discoverServices();
            JL_Log.d(TAG, "handleBleConnection", "discoverServices : " + result);
            if (!result) {
                removeTimeoutTask(MSG_DISCOVERY_TIMEOUT);
                forceDisconnect(device);
            }
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTING);
            return;
        }
        if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
        removeTimeoutTask(MSG_DISCONNECT_TIMEOUT); // 移除超时任务
        // Read and removed before anything else, so a deliberate disconnect is recognised only
        // once.
        boolean needReconnect = isHasTimeoutTask(MSG_RECONNECT);
        if (needReconnect) {
            removeTimeoutTask(MSG_RECONNECT);
        }

        // The gatt is closed on every disconnect, whether or not a reconnect follows.
        closeGatt(gatt); // 关闭GATT连接
        bleDevice.setBluetoothGatt(null).setBleMtu(20); // 清除GATT连接信息并重置MTU

        long currentTime = getCurrentTimeMillis();
        long startTime = connectStartTime;
        // connectStartTime is 0 once a device has reached CONNECTED, so the error-status retry
        // applies only to drops during setup.
        boolean canTimeout = startTime > 0;
        boolean timeout = canTimeout && currentTime > startTime + CONNECT_TIMEOUT_MS;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            JL_Log.i(TAG, "handleBleConnection", "Error :(0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status)); // 记录错误信息
        }

        // 是否允许重连: a disconnect started on purpose reconnects even from CONNECTED (a device switch)
        if ((needReconnect || !bleDevice.isConnected())
                && isAllowReconnectBle(device, bleDevice, status, needReconnect, canTimeout, timeout)) { // 如果允许重连
            JL_Log.d(TAG, "handleBleConnection", "retry connect ble.");
            characteristicQueue.clear(); // 清空特征队列
            // When the disconnect was for switching to another device, the old device is reported
            // and removed, and the reconnect targets pendingDevice. When the same device is
            // retrying, only its state changes, so its entry and parameters survive for the
            // MSG_RECONNECT handler.
            if (pendingDevice != null && !BluetoothUtil.deviceEquals(pendingDevice, device)) {
                JL_Log.d(TAG, "handleBleConnection", "Successfully disconnected the previous device.");
                notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED); // 通知设备断开连接
            } else {
                bleDevice.setConnection(BluetoothProfile.STATE_DISCONNECTED); // 设置设备连接状态为断开
            }
            // 选择有效的设备执行超时任务
            executeTimeoutTask(MSG_RECONNECT, pendingDevice != null ? pendingDevice : device, RECONNECT_DELAY_MS);
            return;
        }

        // 如果不允许重连
        JL_Log.d(TAG, "handleBleConnection", "callback device is disconnected.");
        notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED); // 通知设备断开连接
    }

    /**
     * Descriptor writes for anything other than the queue head, such as ones started directly
     * through switchBleCharacteristic, are ignored. On failure the same head is tried again unless
     * isOverLimit reports the limit reached, which disconnects.
     */
    private void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean isSuccess) {
        if (characteristicQueue.isEmpty()) return;
        BleCharacteristic task = characteristicQueue.peek();
        if (task == null
                || !task.getServiceUUID().equals(serviceUUID)
                || !task.getCharacteristicUUID().equals(characteristicUUID)) {
            return;
        }
        if (!isSuccess) {
            if (task.isOverLimit()) {
                JL_Log.i(TAG, "onBleNotificationStatus", "Failed to enable characteristic.");
                forceDisconnect(device);
                return;
            }
        } else {
            characteristicQueue.poll();
        }
        enableNextCharacteristic(device);
    }

    /**
     * When no disconnect can be started, the device is marked DISCONNECTED directly so the
     * connection flow still ends.
     */
    private void forceDisconnect(BluetoothDevice device) {
        boolean result = disconnectBLEDevice(device);
        if (!result) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothDevice device = gatt.getDevice();
        UUID serviceUUID = characteristic.getService().getUuid();
        UUID characteristicUUID = characteristic.getUuid();
        JL_Log.i(TAG, "onCharacteristicChanged", CommonUtil.formatString("<<< device = %s, service = %s, characteristic = %s,\n data = [%s].",
                printBtDeviceInfo(device, false), UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID),
                CHexConver.byte2HexStr(value)));
        // Listeners get the two-argument form here, without the value parameter.
        callbackManager.onCharacteristicChanged(gatt, characteristic);
    }

    private void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        BluetoothDevice device = gatt.getDevice();
        UUID serviceUUID = characteristic.getService().getUuid();
        UUID characteristicUUID = characteristic.getUuid();
        JL_Log.i(TAG, "onCharacteristicRead", CommonUtil.formatString("<<< device = %s, service = %s, characteristic = %s,\n data = [%s].",
                printBtDeviceInfo(device, false), UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID),
                CHexConver.byte2HexStr(value)));
        // Listeners get the three-argument form here, without the value parameter.
        callbackManager.onCharacteristicRead(gatt, characteristic, status);
    }

    private void registerReceiver() {
        // Skips registration if a receiver is already registered or there is no context.
        if (receiver != null || mContext == null) return;
        receiver = new BluetoothBleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * An already connected device is reported CONNECTED again and returns true. If the same device
     * is already connecting, this returns true without a new attempt. If another device is
     * connecting or in use, it is disconnected first and the new device is connected later by
     * MSG_RECONNECT. That happens either after OPERATION_TIMEOUT or after the shorter delay that
     * handleBleConnection schedules on a deliberate disconnect.
     */
    private boolean connectBluetoothGatt(BluetoothDevice device, BleConnectParam bleParam) {
        JL_Log.d(TAG, "connectBLEDevice", CommonUtil.formatString("device: %s, %s.", printBtDeviceInfo(device), bleParam));

        if (isConnectedBLEDevice(device)) {
            JL_Log.i(TAG, "connectBLEDevice", "Device is connected.");
            callbackManager.onBleConnection(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        // The entry, with its parameters, is made before either branch below schedules
        // MSG_RECONNECT, which reads it.
        BleDevice bleDevice = getOrCreateBleDevice(device, bleParam);
        BluetoothDevice connectingBleDevice = getConnectingBleDevice();
        if (connectingBleDevice != null) {
            JL_Log.i(TAG, "connectBLEDevice", CommonUtil.formatString("Connecting BLE[%s].", printBtDeviceInfo(connectingBleDevice)));
            if (BluetoothUtil.deviceEquals(connectingBleDevice, device)) return true;
            JL_Log.i(TAG, "connectBLEDevice", CommonUtil.formatString("Disconnect the currently connected device(%s) and connect the new device(%s).", connectingBleDevice, device));
            pendingDevice = device;
            executeTimeoutTask(MSG_RECONNECT, device, OPERATION_TIMEOUT); //处理重连
            if (disconnectBLEDevice(connectingBleDevice)) return true;
        }
        // Starts the retry window used by handleBleConnection.
        connectStartTime = getCurrentTimeMillis();
        //开始连接BLE
        BluetoothDevice usingBleDevice = getUsingBleDevice();
        //如果要连接的设备不是正在使用的蓝牙,先断开正在使用的蓝牙。
        if (usingBleDevice != null && !BluetoothUtil.deviceEquals(usingBleDevice, device)) {
            JL_Log.i(TAG, "connectBLEDevice", CommonUtil.formatString("The device is different from the currently connected device, so disconnect the currently connected device[%s].", printBtDeviceInfo(usingBleDevice)));
            pendingDevice = device;
            executeTimeoutTask(MSG_RECONNECT, device, OPERATION_TIMEOUT);
            if (disconnectBLEDevice(usingBleDevice)) return true;
        }
        //正在连接中
        executeTimeoutTask(MSG_CONNECT_TIMEOUT, device, bleParam.getTimeout());
        notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTING);
        BluetoothGatt gatt = connectGatt(device, bleParam);
        if (gatt == null) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        JL_Log.d(TAG, "connectBLEDevice", "start connect ble. startTime : " + connectStartTime);
        // Stored at once, so disconnectBLEDevice can cancel the attempt before the GATT connect
        // callback arrives.
        bleDevice.setBluetoothGatt(gatt);
        return true;
    }

    @Override
    protected boolean handleMessageEvent(Message msg) {
        // A message without a BluetoothDevice, or one whose entry or gatt is missing, returns
        // false and does not reach the superclass handler.
        switch (msg.what) {
            case MSG_CONNECT_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                JL_Log.d(TAG, "MSG_CONNECT_BLE_TIMEOUT", "device : " + printBtDeviceInfo(device));
                // The device is still CONNECTING, so disconnectBLEDevice closes its gatt and
                // reports DISCONNECTED at once.
                forceDisconnect(device);
                break;
            }
            case MSG_DISCOVERY_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BleDevice bleDevice = getBleDevice(device);
                if (bleDevice == null) return false;
                BluetoothGatt gatt = bleDevice.getBluetoothGatt();
                if (gatt == null) return false;
                JL_Log.d(TAG, "MSG_DISCOVERY_SERVICE_TIMEOUT", "device : " + printBtDeviceInfo(device));
                List<BluetoothGattService> gattServiceList = gatt.getServices();
                // With no services, discovery is retried through a reconnect until
                // isOverRetryLimit holds, and then the device is disconnected. Services already
                // present are processed as if discovery had succeeded.
                if (gattServiceList == null || gattServiceList.isEmpty()) {
                    if (bleDevice.isOverRetryLimit()) {
                        forceDisconnect(device);
                    } else {
                        reconnectBleDevice(device);
                    }
                    break;
                }
                handleServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                break;
            }
            case MSG_ADJUST_MTU_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                JL_Log.d(TAG, "MSG_ADJUST_BLE_MTU_TIMEOUT", "device: " + printBtDeviceInfo(device));
                // Finishes the connection with the default payload of 20.
                resetBleMtu(device);
                break;
            }
            case MSG_DISCONNECT_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BluetoothGatt gatt = getDeviceGatt(device);
                if (gatt == null) return false;
                JL_Log.d(TAG, "MSG_DISCONNECT_BLE_TIMEOUT", "device: " + printBtDeviceInfo(device));
                // The disconnect callback did not arrive in time, so the gatt is closed and the
                // device reported disconnected without waiting any longer.
                closeGatt(gatt);
                notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                break;
            }
            case MSG_RECONNECT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                // Reconnects with the parameters stored in the entry, which is why retrying paths
                // keep the entry instead of removing it.
                BleDevice bleDevice = getBleDevice(device);
                if (null == bleDevice) return false;
                BleConnectParam bleParam = bleDevice.getConnectParam();
                JL_Log.d(TAG, "MSG_RECONNECT_BLE", "device: " + printBtDeviceInfo(device));
                if (!connectBLEDevice(device, bleParam)) {
                    notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                }
                break;
            }
            default: {
                break;
            }
        }
        return super.handleMessageEvent(msg);
    }

    @Override
    protected void onAdapterStatus(boolean isEnable) {
        super.onAdapterStatus(isEnable);
        if (!isEnable) { // 判断蓝牙是否关闭
            JL_Log.i(TAG, "ACTION_STATE_CHANGED", "Bluetooth is off.");
            // disconnectAll skips GATT calls once the adapter is disabled and still reports every
            // connected device as disconnected.
            disconnectAll(); // 断开所有设备
        }
    }

    /**
     * Rejects a null parameter object before starting the connect flow.
     */
    public boolean connectBLEDevice(BluetoothDevice device, BleConnectParam connectParam) {
        if (isInvalidEnv("connectBLEDevice", device)) return false;

        if (connectParam == null) {
            return false;
        }
        return connectBluetoothGatt(device, connectParam);
    }

    /**
     * A device that is still connecting is disconnected and closed at once and reported
     * DISCONNECTED synchronously; this returns true even when it has no gatt. For a connected
     * device, only the disconnect is started and a timeout queued; completion comes through
     * onConnectionStateChange. Returns false when there is no gatt or an exception is thrown.
     */
    public boolean disconnectBLEDevice(BluetoothDevice device) {
        if (isInvalidEnv("disconnectBLEDevice", device)) return false;
        JL_Log.d(TAG, "disconnectBLEDevice", "device : " + printBtDeviceInfo(device));
        try {
            BluetoothGatt gatt = getDeviceGatt(device);
            BluetoothDevice connectingBleDevice = getConnectingBleDevice();
            if (BluetoothUtil.deviceEquals(connectingBleDevice, device)) { //如果是正连接中的蓝牙,需要停止连接
                JL_Log.i(TAG, "disconnectBLEDevice", "Stop connecting deice. gatt = " + gatt);
                if (gatt != null) {
                    gatt.disconnect();
                    closeGatt(gatt);
                }
                notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                return true;
            }
            if (gatt == null) return false;
            executeTimeoutTask(MSG_DISCONNECT_TIMEOUT, device, OPERATION_TIMEOUT);
            gatt.disconnect();
            return true;
        } catch (Exception e) {
            JL_Log.w(TAG, "disconnectBLEDevice", "IO Exception : " + e);
            return false;
        }
    }

    /**
     * Returns a new list on each call; order follows the map's iteration order.
     */
    public List<BluetoothDevice> getConnectedBleDevices() {
        List<BluetoothDevice> connectedDevices = new ArrayList<>();
        for (BleDevice bleDevice : bleDevices.values()) {
            if (bleDevice.isConnected()) {
                connectedDevices.add(bleDevice.getDevice());
            }
        }
        return connectedDevices;
    }

    /**
     * Returns the first entry found in CONNECTING, or null.
     */
    public BluetoothDevice getConnectingBleDevice() {
        for (BleDevice bleDevice : bleDevices.values()) {
            if (bleDevice.getConnection() == BluetoothProfile.STATE_CONNECTING) {
                return bleDevice.getDevice();
            }
        }
        return null;
    }

    /**
     * Returns the payload size, which is the ATT MTU minus 3. It returns 0 for an unknown device
     * or one not yet CONNECTED, including during setup.
     */
    public int getBleMtu(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return 0;
        if (!bleDevice.isConnected()) return 0;
        return bleDevice.getBleMtu();
    }

    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        if (device == null) return false;
        return containsConnectedDevice(device);
    }

    /**
     * Both conditions are needed: the entry must be connected and flagged as in use.
     */
    public BluetoothDevice getUsingBleDevice() {
        for (BleDevice bleDevice : bleDevices.values()) {
            if (bleDevice.isConnected()) {
                if (bleDevice.isUsing()) return bleDevice.getDevice();
            }
        }
        return null;
    }

    /**
     * Does nothing for a null device or the current one. The old flag is cleared even if the new
     * device has no entry; listeners are told only when the new flag is set.
     */
    public void switchConnectedBleDevice(BluetoothDevice device) {
        BluetoothDevice usingBleDevice = getUsingBleDevice();
        if (BluetoothUtil.deviceEquals(usingBleDevice, device) || device == null) return;
        BleDevice previousConnectedBle = getBleDevice(usingBleDevice);
        if (previousConnectedBle != null) {
            previousConnectedBle.setUsing(false);
        }
        BleDevice connectedBle = getBleDevice(device);
        if (connectedBle != null) {
            connectedBle.setUsing(true);
            callbackManager.onSwitchBleDevice(device);
        }
    }

    public boolean isBleConnecting() {
        return getConnectingBleDevice() != null;
    }

    /**
     * The argument is a payload size; 3 is added for the ATT header, so 509 becomes
     * requestMtu(512). True means the request was posted to the main thread, not that it started.
     * A rejected request falls back to 20 so that setup can still complete.
     */
    public boolean requestBleMtu(BluetoothDevice device, int mtu) {
        if (isInvalidEnv("requestBleMtu", device)) return false;
        BluetoothGatt gatt = getDeviceGatt(device);
        if (gatt == null) {
            JL_Log.w(TAG, "requestBleMtu", "BluetoothGatt is null.");
            return false;
        }
        JL_Log.d(TAG, "requestBleMtu", CommonUtil.formatString("Start requesting MTU[%d].", mtu + 3));
        runOnMainThread(() -> {
            //请求超时监听
            executeTimeoutTask(MSG_ADJUST_MTU_TIMEOUT, device, OPERATION_TIMEOUT);
            boolean result = gatt.requestMtu(mtu + 3);
            JL_Log.d(TAG, "requestBleMtu", CommonUtil.formatString("Request MTU operation result: %s", result));
            if (!result) { //请求蓝牙重设MTU失败的情况处理。
                resetBleMtu(device);
            }
        });
        return true;
    }

    public void addOnBtBleListener(OnBtBleListener listener) {
        callbackManager.addCallback(listener);
    }

    public void removeOnBtBleListener(OnBtBleListener listener) {
        callbackManager.removeCallback(listener);
    }

    /**
     * Enables or disables the local callback and then writes the CCC descriptor. True only means
     * the descriptor write was queued; the outcome arrives in onDescriptorWrite.
     */
    public boolean switchBleCharacteristic(BluetoothGatt gatt, BleCharacteristic bleCharacteristic) {
        if (bleCharacteristic == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "Invalid parameter.");
            return false;
        }
        if (gatt == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "BluetoothGatt is null.");
            return false;
        }
        if (isInvalidEnv("switchBleCharacteristic", gatt.getDevice())) return false;
        JL_Log.d(TAG, "switchBleCharacteristic", "" + bleCharacteristic);
        BluetoothGattService gattService = gatt.getService(bleCharacteristic.getServiceUUID());
        if (gattService == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "GattService is null.");
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(bleCharacteristic.getCharacteristicUUID());
        if (gattCharacteristic == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "GattCharacteristic is null.");
            return false;
        }
        BluetoothGattDescriptor cccDescriptor = getCccDescriptor(gattCharacteristic, bleCharacteristic.getRequiredProperty());
        if (cccDescriptor == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "GattDescriptor is null.");
            return false;
        }
        boolean result = false;
        try {
            result = gatt.setCharacteristicNotification(gattCharacteristic, bleCharacteristic.isEnable());
        } catch (RuntimeException e) {
            JL_Log.w(TAG, "switchBleCharacteristic", "Exception : " + e.getMessage());
        }
        if (result) {
            // Indication is written only when the required property is exactly PROPERTY_INDICATE.
            // A combined notify-and-indicate requirement gets the notification value, and
            // disabling always writes the disable value.
            byte[] switchValue = bleCharacteristic.isEnable() ? (
                    bleCharacteristic.getRequiredProperty() == BluetoothGattCharacteristic.PROPERTY_INDICATE ?   // 有特征属性标志需要相应设置
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :  // 设置指示
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE // 设置通知
            ) : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE; // 关闭通知
            result = tryToWriteDescriptor(gatt, cccDescriptor, switchValue, 0, bleCharacteristic.getRetryLimit(), false);
        } else {
            JL_Log.d(TAG, "switchBleCharacteristic", "BluetoothGatt#setCharacteristicNotification is failed.");
        }
        JL_Log.d(TAG, "switchBleCharacteristic", "result : " + result);
        return result;
    }

    /**
     * Asynchronous: the result comes through the task's callback, and a send that cannot be queued
     * gets an immediate failure callback.
     */
    public void sendBleData(BleSendParam param) {
        // 将消息任务添加到队列中
        dispatchSendTask(new BleSendTask(param));
    }

    /**
     * Synchronized so the setValue, setWriteType and writeCharacteristic steps on a shared
     * characteristic object cannot interleave between callers. True means the write was queued;
     * its result comes through onCharacteristicWrite.
     */
    public synchronized boolean writeBleData(BleSendParam param) {
        if (param == null) {
            JL_Log.w(TAG, "writeBleData", "BleSendParam is null.");
            return false;
        }
        BluetoothGatt gatt = getDeviceGatt(param.getDevice());
        if (gatt == null) {
            JL_Log.w(TAG, "writeBleData", "Bluetooth gatt is close.");
            return false;
        }
        BluetoothGattService service = gatt.getService(param.getServiceUUID());
        if (service == null) {
            JL_Log.w(TAG, "writeBleData", "Unable to find service");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(param.getCharacteristicUUID());
        if (characteristic == null) {
            JL_Log.w(TAG, "writeBleData", "Characteristic value not found.");
            return false;
        }
        int property = characteristic.getProperties();
        if ((property & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) == 0) {
            JL_Log.w(TAG, "writeBleData", "No available feature values.");
            return false;
        }

        byte[] data = param.getData();
        // Empty payloads are rejected before anything is written.
        if (data.length == 0) {
            JL_Log.w(TAG, "writeBleData", "Data is null.");
            return false;
        }

        boolean result = false;
        try {
            characteristic.setValue(data);
            int writeType = param.getWriteType();
            // A write type of 0 keeps the characteristic's current type. A changed type stays set
            // on the characteristic for later writes.
            if (writeType != 0 &&
                    writeType != characteristic.getWriteType()) {
                characteristic.setWriteType(writeType);
            }
            result = gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            JL_Log.w(TAG, "writeBleData", "IO Exception : " + e);
        }
        JL_Log.d(TAG, "writeBleData", "Send data : " + result);
        return result;
    }

    @Override
    public void release() {
        // A connecting device is not in the connected list, so it is cancelled first;
        // disconnectAll then handles the connected ones.
        disconnectBLEDevice(getConnectingBleDevice());
        disconnectAll();
        unregisterReceiver();
        characteristicQueue.clear();
        // Listener release comes after the disconnects, so the DISCONNECTED reports above still
        // reach listeners.
        callbackManager.release();
        super.release();
    }

    /**
     * ACL connect events are only logged. An ACL disconnect for a device still counted as
     * connected starts a GATT disconnect, so its entry is cleaned up even if no GATT callback
     * arrives.
     */
    private class BluetoothBleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            BluetoothDevice device;
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        JL_Log.d(TAG, "ACTION_ACL_CONNECTED", "device : " + printBtDeviceInfo(device));
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        JL_Log.d(TAG, "ACTION_ACL_DISCONNECTED", "device : " + printBtDeviceInfo(device));
                        if (containsConnectedDevice(device)) {
                            JL_Log.d(TAG, "ACTION_ACL_DISCONNECTED", CommonUtil.formatString("Ready to disconnect device[%s].", device));
                            disconnectBLEDevice(device);
                        }
                    }
                    break;
            }
        }
    }
}
