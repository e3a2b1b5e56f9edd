/*
 * Runs one RCSP session end to end under Robolectric. The test grants Bluetooth permission,
 * enables the shadow adapter and starts a BLE connection to a StandInBleDevice through the
 * BluetoothAssistant singleton. BleLinkProxy sits between the two layers: it passes the
 * assistant's connection and notify events to the listeners that RcspOpImpl registered, and it
 * sends RCSP writes back out through the assistant. Once RcspOpImpl reports onRcspInit true,
 * SessionCallback sends commands 0x21 and 0x22. After both have answered or failed it disconnects,
 * and the disconnect event releases everything and sets finished, which ends the polling loop in
 * run.
 */
package com.jieli.jl_bt_ota.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.jieli.jl_bt_ota.impl.RcspOpImpl;
import com.jieli.jl_bt_ota.impl.bt.BluetoothAssistant;
import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.ble.BleCharacteristic;
import com.jieli.jl_bt_ota.model.ble.BleConnectParam;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.stub.StandInBleDevice;
import com.jieli.jl_bt_ota.tool.callback.CmdBooleanCallback;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's example: an app connects the device stand-in over BLE, opens an RCSP session
 * (device authentication) through its own IBtProxy, sends two commands, then disconnects.
 * Run it with the README's example command; it prints each event and result.
 */
@RunWith(RobolectricTestRunner.class)
public class RcspExample {
    /**
     * Used by run and by both inner classes; run assigns it before it starts the connection.
     */
    private BluetoothAssistant bluetooth;
    private RcspOpImpl rcspOp;
    /**
     * Volatile so that a write made in a callback is seen by the loop in run. It becomes true only
     * after the disconnect has released both RcspOpImpl and the assistant.
     */
    private volatile boolean finished;

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Prepares the Robolectric environment: BLUETOOTH_CONNECT is granted and the default
        // adapter reports enabled before any Bluetooth call is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBleDevice standIn = new StandInBleDevice("11:22:33:44:55:66").setAnswerRcsp(true);

        // The proxy is added as a BLE listener before RcspOpImpl is built, and RcspOpImpl's
        // constructor registers its own OnBtListener on the proxy. Both links therefore exist
        // before connectBLEDevice starts the connection.
        BluetoothAssistant.init(app);
        bluetooth = BluetoothAssistant.getInstance();
        BleLinkProxy proxy = new BleLinkProxy();
        bluetooth.addOnBtBleListener(proxy);
        rcspOp = new RcspOpImpl(proxy, new SessionCallback());
        // Asks for an MTU change to 244 and names the notify characteristic of SERVICE_UUID, which
        // is the one whose changes BleLinkProxy forwards as RCSP data.
        BleConnectParam param = new BleConnectParam().setNeedChangeBleMtu(true).setRequestMtu(244)
                .addBleCharacteristic(new BleCharacteristic(StandInBleDevice.SERVICE_UUID, StandInBleDevice.NOTIFY_UUID,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        bluetooth.connectBLEDevice(standIn.device, param);

        // Robolectric runs work posted to the main looper only when the test idles it. The loop
        // therefore calls idle() every 5 ms until finished is set or 10 s of wall time have
        // passed.
        long deadline = System.currentTimeMillis() + 10000;
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); // the app's main thread
            Thread.sleep(5);
        }
        System.out.println(finished ? "example finished" : "example timed out");
        // A timeout fails the test after printing, so a run that never reaches the disconnect
        // cannot pass.
        if (!finished) throw new AssertionError("The example did not finish.");
    }

    /**
     * Decodes a reply payload as UTF-8 for printing.
     */
    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The app's link for RCSP: writes go out through BLE, connection and notifications come back. */
    private class BleLinkProxy implements IBtProxy, OnBtBleListener {
        /**
         * Copy-on-write, so each event loop iterates over a snapshot, and registrations or
         * removals made during delivery do not disturb it.
         */
        private final List<OnBtListener> listeners = new CopyOnWriteArrayList<>();

        /**
         * Returns false without writing when the device is not connected over BLE; RcspAuth turns
         * that false into ERR_AUTH_SEND_FAILED. Otherwise it hands a default-type write to
         * WRITE_UUID, with 3 and a null callback as the remaining arguments, to sendBleData. It
         * returns true as soon as that call is made, whatever later becomes of the write.
         */
        @Override
        public boolean writeData(BluetoothDevice device, byte[] data) {
            if (!bluetooth.isConnectedBLEDevice(device)) return false;
            bluetooth.sendBleData(new BleSendParam(device, StandInBleDevice.SERVICE_UUID, StandInBleDevice.WRITE_UUID,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, data, 3, null));
            return true;
        }

        @Override
        public void registerBtListener(OnBtListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterBtListener(OnBtListener listener) {
            listeners.remove(listener);
        }

        /**
         * Prints the state, adding the MTU once connected, then forwards it to every registered
         * OnBtListener. On disconnect the session and the assistant are released before finished
         * is set, so run returns only after cleanup.
         */
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            System.out.println("BLE connection: " + BluetoothUtil.printBtConnectionState(status)
                    + (status == BluetoothProfile.STATE_CONNECTED ? ", MTU " + bluetooth.getBleMtu(device) : ""));
            for (OnBtListener listener : listeners) listener.onConnection(device, status);
            if (status == BluetoothProfile.STATE_DISCONNECTED) {
                rcspOp.release();
                bluetooth.release();
                finished = true;
            }
        }

        /**
         * Only notifications from NOTIFY_UUID count as RCSP data; all others are dropped. The
         * device is taken from the GATT handle.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!StandInBleDevice.NOTIFY_UUID.equals(characteristic.getUuid())) return;
            for (OnBtListener listener : listeners) listener.onReceivedData(gatt.getDevice(), value);
        }
    }

    /**
     * Counts the outcomes of the two commands so that the link is dropped only after both have
     * ended, whether by reply or by error.
     */
    private class SessionCallback implements OnRcspCallback {
        private int replies;

        /**
         * A failed init disconnects at once instead of sending commands. On success both commands
         * are queued back to back without waiting for the first, and each expects a reply within
         * 2000 ms.
         */
        @Override
        public void onRcspInit(BluetoothDevice device, boolean isInit) {
            System.out.println("RCSP session: onRcspInit " + isInit);
            if (!isInit) {
                bluetooth.disconnectBLEDevice(device);
                return;
            }
            CommandBase<BaseParameter, ?> hello = new CommandBase<>(0x21, new BaseParameter("hello".getBytes(StandardCharsets.UTF_8)), true);
            // The 0x21 reply is read through the typed CommandCallback, and its raw bytes are
            // printed as text.
            rcspOp.sendRcspCommand(device, hello, 2000, new CommandCallback<CommandBase<BaseParameter, ?>>() {
                @Override
                public void onCommandResponse(CommandBase<BaseParameter, ?> cmd) {
                    System.out.println("Command 0x21 reply: status " + cmd.getStatus() + ", payload \""
                            + text(cmd.getResponse().getRawData()) + "\"");
                    onReply(device);
                }

                @Override
                public void onErrCode(BaseError error) {
                    System.out.println("Command 0x21 error: " + error);
                    onReply(device);
                }
            });
            CommandBase<BaseParameter, ?> ping = new CommandBase<>(0x22, new BaseParameter(new byte[]{0x01, 0x02}), true);
            // The 0x22 command goes through CmdBooleanCallback, which wraps an IActionCallback.
            // Its success branch reads the raw reply from the ping object itself and prints it in
            // hex.
            rcspOp.sendRcspCommand(device, ping, 2000, new CmdBooleanCallback("ping", new IActionCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    System.out.println("Command 0x22 reply: onSuccess " + result + ", payload "
                            + CHexConver.byte2HexStr(ping.getResponse().getRawData()));
                    onReply(device);
                }

                @Override
                public void onError(BaseError error) {
                    System.out.println("Command 0x22 error: " + error);
                    onReply(device);
                }
            }));
        }

        /**
         * Called from the reply branch and the error branch of both commands. The second call
         * disconnects, whichever command it comes from: replies goes from 0 to 1, then from 1 to
         * 2.
         */
        private void onReply(BluetoothDevice device) {
            if (++replies == 2) bluetooth.disconnectBLEDevice(device);
        }

        /**
         * Commands the device sends on its own, and session errors, are only printed.
         */
        @Override
        public void onRcspCommand(BluetoothDevice device, CommandBase command) {
            System.out.println("RCSP command: " + command);
        }

        @Override
        public void onRcspError(BluetoothDevice device, BaseError error) {
            System.out.println("RCSP error: " + error);
        }
    }
}
