/*
 * STAND-IN: replaces the real BLE device, which does not exist here. It runs under Robolectric's
 * Bluetooth shadows: it offers one service with a write and a notify characteristic (with its CCC
 * descriptor), answers the connection, keeps what is written to it and can send notifications.
 * It can be told to fail writes, to answer the MTU request with a status or not at all, to stay
 * silent or to refuse the connection with a status, and, when asked, answers as the device does:
 * the auth challenge with the cipher stand-in, and each RCSP command that waits for a reply with a
 * reply of status 0 carrying the command's parameters.
 */
package com.jieli.jl_bt_ota.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.tool.ParseHelper;
import com.jieli.jl_bt_ota.tool.auth.AuthCipher;
import com.jieli.jl_bt_ota.tool.data_handler.RcspParser;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInBleDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /** An MTU status that leaves the MTU request unanswered. */
    public static final int NO_ANSWER = -1;

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final List<byte[]> writtenData = new CopyOnWriteArrayList<>();
    private final RcspParser parser = new RcspParser();
    private BluetoothGatt gatt;
    private int connectCount;
    private int connectStatus = BluetoothGatt.GATT_SUCCESS;
    private int mtuStatus = BluetoothGatt.GATT_SUCCESS;
    private boolean silent;
    private boolean failWrites;
    private boolean answerRcsp;

    public StandInBleDevice(String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothConstant.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** 0 connects; any other status refuses each connection with DISCONNECTED and that status. */
    public StandInBleDevice setConnectStatus(int status) {
        connectStatus = status;
        return this;
    }

    /** The status that answers an MTU request; NO_ANSWER leaves it unanswered. */
    public StandInBleDevice setMtuStatus(int status) {
        mtuStatus = status;
        return this;
    }

    /** A silent device never answers a connection. */
    public StandInBleDevice setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /** Writes then end with GATT_FAILURE. */
    public StandInBleDevice setFailWrites(boolean failWrites) {
        this.failWrites = failWrites;
        return this;
    }

    /** Answer the auth challenge and RCSP commands as the device does. */
    public StandInBleDevice setAnswerRcsp(boolean answerRcsp) {
        this.answerRcsp = answerRcsp;
        return this;
    }

    public List<byte[]> getWrittenData() {
        return writtenData;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Sends a notification on the notify characteristic. */
    public void sendNotification(byte[] data) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        notifyCharacteristic.setValue(data);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, data.clone());
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        connectCount++;
        parser.release();
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        shadowGatt.setGattCallback(new DeviceSide(shadowGatt.getGattCallback()));
        if (silent) return;
        if (connectStatus == BluetoothGatt.GATT_SUCCESS) {
            newGatt.connect(); // the shadow marks the link up and reports CONNECTED
        } else {
            shadowGatt.getGattCallback().onConnectionStateChange(newGatt, connectStatus, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void onWrite(byte[] data) {
        writtenData.add(data);
        if (!answerRcsp) return;
        if (data.length == AuthCipher.CIPHER_LENGTH + 1 && data[0] == 0x00) { // the auth challenge
            byte[] answer = new byte[AuthCipher.CIPHER_LENGTH + 1];
            answer[0] = 0x01;
            System.arraycopy(AuthCipher.encrypt(Arrays.copyOfRange(data, 1, data.length)), 0, answer, 1, AuthCipher.CIPHER_LENGTH);
            handler.post(() -> sendNotification(answer));
            return;
        }
        for (BasePacket packet : parser.findPacketData(Integer.MAX_VALUE, data)) {
            if (packet.getType() != 1 || packet.getHasResponse() != 1) continue;
            BasePacket reply = new BasePacket().setType(0).setOpCode(packet.getOpCode())
                    .setOpCodeSn(packet.getOpCodeSn()).setStatus(0).setParamData(packet.getParamData());
            byte[] frame = ParseHelper.packSendBasePacket(reply);
            handler.post(() -> sendNotification(frame));
        }
    }

    /** Sees each write before the library's callback gets its result. */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        DeviceSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // As on a phone: the link's answer comes later, and never to a closed GATT.
            handler.post(() -> {
                if (!shadowOf(gatt).isClosed()) app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mtuStatus != NO_ANSWER) app.onMtuChanged(gatt, mtu, mtuStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (failWrites) {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            onWrite(characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
