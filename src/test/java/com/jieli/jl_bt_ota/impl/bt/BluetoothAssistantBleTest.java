/*
 * Robolectric tests of the BluetoothAssistant singleton: each test connects one or more
 * StandInBleDevice objects through connectBLEDevice, then checks the connection states,
 * notifications, write callbacks, device switches and adapter events that the registered listeners
 * collect in lists. Time-based rules are checked by moving the main looper clock to exact limits,
 * such as a 5000 ms connect timeout, 2000 ms before a retry and 6000 ms waiting for an MTU answer.
 * Sends go through sendBleData and block on a latch. setUp starts each test from a fresh init and
 * tearDown releases it.
 */
package com.jieli.jl_bt_ota.impl.bt;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTING;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static com.jieli.jl_bt_ota.stub.StandInBleDevice.NOTIFY_UUID;
import static com.jieli.jl_bt_ota.stub.StandInBleDevice.SERVICE_UUID;
import static com.jieli.jl_bt_ota.stub.StandInBleDevice.WRITE_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.ble.BleCharacteristic;
import com.jieli.jl_bt_ota.model.ble.BleConnectParam;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.stub.StandInBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The BLE layer as a caller drives it: BluetoothAssistant against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAssistantBleTest {
    private static final String A = "11:22:33:44:55:66";
    /**
     * Two addresses that differ only in the last byte; device objects are built inside each test.
     */
    private static final String B = "11:22:33:44:55:77";

    /**
     * Each status given to onBleConnection, in order; most tests compare it as a whole list, so an
     * extra or repeated report fails them.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<byte[]> notified = new ArrayList<>();
    private final List<Boolean> adapter = new ArrayList<>();
    private final List<BluetoothDevice> switched = new ArrayList<>();
    private final AtomicInteger writes = new AtomicInteger();
    private final AtomicInteger sendResults = new AtomicInteger();
    /**
     * Set at the moment STATE_CONNECTED is reported, so the tests can prove the MTU answer and the
     * CCC write came before that report.
     */
    private int mtuAtConnected;
    private byte[] cccAtConnected;
    private BluetoothAssistant bt;

    @Before
    public void setUp() {
        // Permission and adapter state are prepared before init, so the singleton starts with
        // Bluetooth on and the connect permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAssistant.init(RuntimeEnvironment.getApplication());
        bt = BluetoothAssistant.getInstance();
        bt.addOnBtBleListener(new OnBtBleListener() {
            @Override
            public void onBleConnection(BluetoothDevice device, int status) {
                states.add(status);
                if (status != STATE_CONNECTED) return;
                mtuAtConnected = bt.getBleMtu(device);
                // The last bytes written through this gatt, which the first test expects to be the
                // notification-enable value of the CCC descriptor.
                cccAtConnected = shadowOf(bt.getDeviceGatt(device)).getLatestWrittenBytes();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
                notified.add(value);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                writes.incrementAndGet();
            }

            @Override
            public void onSwitchBleDevice(BluetoothDevice device) {
                switched.add(device);
            }
        });
        bt.addOnBtAssistantCallback(new OnBtAssistantCallback() {
            @Override
            public void onAdapterStatus(boolean enabled, boolean hasBle) {
                adapter.add(enabled);
            }

            @Override
            public void onA2dpStatus(BluetoothDevice device, int status) {
            }

            @Override
            public void onBtDeviceConnection(BluetoothDevice device, int status) {
            }

            @Override
            public void onDiscovery(BluetoothDevice device, BleScanMessage message) {
            }

            @Override
            public void onDiscoveryStatus(boolean start, boolean isBle) {
            }

            @Override
            public void onHfpStatus(BluetoothDevice device, int status) {
            }
        });
    }

    @After
    public void tearDown() {
        // Releases only when a singleton exists, so the next test's init starts clean.
        if (BluetoothAssistant.isInit()) BluetoothAssistant.getInstance().release();
    }

    private static BleConnectParam param() {
        // Requests MTU 244 and one notify characteristic; timeout, retry limit and reconnect keep
        // BleConnectParam's defaults unless a test chains setters.
        return new BleConnectParam().setNeedChangeBleMtu(true).setRequestMtu(244)
                .addBleCharacteristic(new BleCharacteristic(SERVICE_UUID, NOTIFY_UUID, PROPERTY_NOTIFY));
    }

    private StandInBleDevice connected(String address) {
        StandInBleDevice dev = new StandInBleDevice(address);
        assertTrue(bt.connectBLEDevice(dev.device, param()));
        // One idle is enough: the tests expect the connection, the CCC write and the MTU answer to
        // finish within it.
        idle();
        assertTrue(bt.isConnectedBLEDevice(dev.device));
        return dev;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }

    /** Sends through the send thread and waits for its report. */
    private boolean send(StandInBleDevice dev, byte[] data, int retryLimit) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // An array holder, since a lambda can only capture effectively final locals.
        boolean[] result = new boolean[1];
        bt.sendBleData(new BleSendParam(dev.device, SERVICE_UUID, WRITE_UUID, 0, data, retryLimit,
                (device, service, characteristic, ok, bytes) -> {
                    result[0] = ok;
                    sendResults.incrementAndGet();
                    done.countDown();
                }));
        // Fails after 5 s without a report; the idle then runs main-looper work queued behind the
        // report before the caller checks counters.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
        return result[0];
    }

    private void adapterTurns(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Both the new and previous states are set, as a system ACTION_STATE_CHANGED broadcast
        // carries both.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        idle();
    }

    private static boolean hasReceivers() {
        // True while the adapter state receiver or the ACL disconnect receiver is registered; used
        // to show release removes both and init registers again.
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
                || shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    // ---- jobs ----

    @Test
    public void connectIsReportedOnlyAfterCccWriteAndMtuAnswer() {
        StandInBleDevice dev = new StandInBleDevice(A);
        assertTrue(bt.connectBLEDevice(dev.device, param()));
        // CONNECTING is reported synchronously inside connectBLEDevice, before any looper work.
        assertEquals(list(STATE_CONNECTING), states);
        idle();
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED), states);
        // When CONNECTED was reported, the CCC descriptor already held the notify-enable value and
        // the MTU answer of 244 was in.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccAtConnected);
        assertEquals(244, mtuAtConnected);
        assertEquals(244, bt.getBleMtu(dev.device));
        assertEquals(dev.device, bt.getUsingBleDevice());
        // The device becomes both the using device and the only connected one.
        assertEquals(list(dev.device), bt.getConnectedBleDevices());
    }

    @Test
    public void secondDeviceReplacesTheUsingDevice() {
        StandInBleDevice a = connected(A);
        StandInBleDevice b = new StandInBleDevice(B);
        // A second connect does not keep two links: A is dropped on the next idle, B connects
        // within 2000 ms more, and both devices are reported through onSwitchBleDevice in that
        // order.
        assertTrue(bt.connectBLEDevice(b.device, param()));
        idle();
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTED), states); // the using device leaves first
        idleFor(2000); // then the second one connects
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED), states);
        assertEquals(list(b.device), bt.getConnectedBleDevices());
        assertEquals(b.device, bt.getUsingBleDevice());
        assertEquals(list(a.device, b.device), switched);
    }

    @Test
    public void newDeviceAskedWhileAnotherIsConnectingConnectsAfterIt() {
        // A silent device never answers, so it stays in CONNECTING.
        bt.connectBLEDevice(new StandInBleDevice(A).setSilent(true).device, param());
        StandInBleDevice b = new StandInBleDevice(B);
        assertTrue(bt.connectBLEDevice(b.device, param()));
        assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED), states); // the connecting device is dropped first
        // After the dropped attempt, B is connected within 6000 ms of looper time.
        idleFor(6000);
        assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED), states);
        assertEquals(list(b.device), bt.getConnectedBleDevices());
    }

    @Test
    public void disconnectReportsDisconnectedAndForgetsDevice() {
        StandInBleDevice dev = connected(A);
        // disconnectBLEDevice returns true for a connected device; the DISCONNECTED report and the
        // clean-up of the using device and gatt follow on the next idle.
        assertTrue(bt.disconnectBLEDevice(dev.device));
        idle();
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTED), states);
        assertTrue(bt.getConnectedBleDevices().isEmpty());
        assertNull(bt.getUsingBleDevice());
        assertNull(bt.getDeviceGatt(dev.device));
    }

    @Test
    public void connectingDeviceIsDroppedAtOnceAndStaysDropped() {
        StandInBleDevice dev = new StandInBleDevice(A);
        bt.connectBLEDevice(dev.device, param());
        // Dropping a device still connecting is reported synchronously, with no idle, and clears
        // the connecting flag at once.
        assertTrue(bt.disconnectBLEDevice(dev.device));
        assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED), states);
        assertFalse(bt.isBleConnecting());
        idleFor(30_000); // the device's late answer and the connect timeout change nothing
        assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED), states);
        assertFalse(bt.isConnectedBLEDevice(dev.device));
    }

    @Test
    public void deviceLackingConfiguredCharacteristicIsDisconnected() {
        // one characteristic the device does not have, one it has without the required property
        UUID missing = UUID.fromString("0000ae09-0000-1000-8000-00805f9b34fb");
        for (UUID characteristic : list(missing, WRITE_UUID)) {
            // states is cleared so each pass is judged alone; both passes reuse address A.
            states.clear();
            StandInBleDevice dev = new StandInBleDevice(A);
            bt.connectBLEDevice(dev.device, new BleConnectParam()
                    .addBleCharacteristic(new BleCharacteristic(SERVICE_UUID, characteristic, PROPERTY_NOTIFY)));
            idle();
            assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED), states);
            // The gatt must be closed, not only disconnected, once the characteristic check fails.
            assertTrue(shadowOf(dev.getGatt()).isClosed());
            assertTrue(bt.getConnectedBleDevices().isEmpty());
        }
    }

    @Test
    public void silentDeviceEndsDisconnectedExactlyAtParamTimeout() {
        StandInBleDevice dev = new StandInBleDevice(A).setSilent(true);
        // setTimeout(5000) replaces the default, and the edge is checked one millisecond before
        // and exactly at 5000 ms.
        bt.connectBLEDevice(dev.device, param().setTimeout(5000));
        idleFor(4999);
        assertEquals(list(STATE_CONNECTING), states);
        idleFor(1);
        assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED), states);
        assertFalse(bt.isBleConnecting());
    }

    @Test
    public void status133ReconnectsAtMostRetryLimitTimes() {
        StandInBleDevice dev = new StandInBleDevice(A).setConnectStatus(133);
        bt.connectBLEDevice(dev.device, param().setRetryLimit(2));
        idleFor(20_000);
        // retryLimit 2 means one first attempt plus two retries, 3 connects in all, with
        // DISCONNECTED reported once at the end rather than after each failure.
        assertEquals(3, dev.getConnectCount());
        assertEquals(STATE_DISCONNECTED, (int) states.get(states.size() - 1));
        assertEquals(1, states.stream().filter(s -> s == STATE_DISCONNECTED).count());
        assertFalse(bt.isBleConnecting());
    }

    @Test
    public void longDataReachesDeviceInMtuPiecesInOrderAndReportsTrueOnce() throws Exception {
        StandInBleDevice dev = connected(A);
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // 600 bytes in pieces of at most 244 need at least three writes, e.g. 244 + 244 + 112; the
        // test expects exactly three whose joined bytes equal the input.
        assertTrue(send(dev, data, 3));
        assertEquals(3, dev.getWrittenData().size());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] piece : dev.getWrittenData()) {
            assertTrue(piece.length <= 244);
            received.write(piece);
        }
        assertArrayEquals(data, received.toByteArray());
        // The send callback fires once for the whole buffer, not once per piece.
        assertEquals(1, sendResults.get());
    }

    @Test
    public void sendToDeviceNotConnectedReportsFalse() throws Exception {
        connected(A); // the send thread runs
        StandInBleDevice other = new StandInBleDevice(B);
        // A device that was never connected gets false and receives no bytes.
        assertFalse(send(other, new byte[]{1, 2}, 3));
        assertTrue(other.getWrittenData().isEmpty());
    }

    @Test
    public void failingWriteIsTriedRetryLimitTimesThenReportsFalse() throws Exception {
        StandInBleDevice dev = connected(A);
        // From here every write to the device fails.
        dev.setFailWrites(true);
        assertFalse(send(dev, new byte[10], 3));
        // retryLimit 3 means three write attempts in total, each seen by onCharacteristicWrite,
        // followed by a single false report.
        assertEquals(3, writes.get());
        assertEquals(1, sendResults.get());
    }

    @Test
    public void notificationReachesListenerWithItsBytes() {
        StandInBleDevice dev = connected(A);
        // The notified bytes must reach onCharacteristicChanged unchanged.
        dev.sendNotification(new byte[]{1, 2, 3});
        idle();
        assertEquals(1, notified.size());
        assertArrayEquals(new byte[]{1, 2, 3}, notified.get(0));
    }

    @Test
    public void adapterOffDisconnectsConnectedDevicesAndOnIsReported() {
        connected(A);
        // Turning the adapter off is reported as false through onAdapterStatus and disconnects A
        // without any disconnect call.
        adapterTurns(false);
        assertEquals(list(false), adapter);
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTED), states);
        assertTrue(bt.getConnectedBleDevices().isEmpty());
        adapterTurns(true);
        assertEquals(list(false, true), adapter);
    }

    @Test
    public void releaseDisconnectsUnregistersClearsAndInitWorksAgain() {
        StandInBleDevice dev = connected(A);
        // release must report DISCONNECTED for the linked device, close its gatt, end the
        // singleton and unregister its receivers, and a later init must connect the same device
        // again.
        bt.release();
        assertEquals(STATE_DISCONNECTED, (int) states.get(states.size() - 1));
        assertTrue(shadowOf(dev.getGatt()).isClosed());
        assertFalse(BluetoothAssistant.isInit());
        assertFalse(hasReceivers());
        BluetoothAssistant.init(RuntimeEnvironment.getApplication());
        bt = BluetoothAssistant.getInstance();
        assertTrue(hasReceivers());
        assertTrue(bt.connectBLEDevice(dev.device, param()));
        idle();
        assertTrue(bt.isConnectedBLEDevice(dev.device));
    }

    // ---- rules ----

    @Test
    public void only133WithReconnectAllowedRetriesAndRetryWaitsReconnectDelay() {
        // Status 133 with reconnect turned off gets no retry, and a status other than 133 gets
        // none either; each case ends as one CONNECTING and DISCONNECTED pair after a single
        // connect.
        StandInBleDevice notAllowed = new StandInBleDevice(A).setConnectStatus(133);
        bt.connectBLEDevice(notAllowed.device, param().setReconnect(false));
        idleFor(10_000);
        StandInBleDevice otherStatus = new StandInBleDevice(B).setConnectStatus(BluetoothGatt.GATT_FAILURE);
        bt.connectBLEDevice(otherStatus.device, param());
        idleFor(10_000);
        assertEquals(1, notAllowed.getConnectCount());
        assertEquals(1, otherStatus.getConnectCount());
        assertEquals(list(STATE_CONNECTING, STATE_DISCONNECTED, STATE_CONNECTING, STATE_DISCONNECTED), states);

        StandInBleDevice retried = new StandInBleDevice(A).setConnectStatus(133);
        bt.connectBLEDevice(retried.device, param());
        idle();
        // The retry will now succeed; it must happen exactly 2000 ms after the failed attempt, not
        // one millisecond earlier.
        retried.setConnectStatus(BluetoothGatt.GATT_SUCCESS);
        idleFor(1999);
        assertEquals(1, retried.getConnectCount());
        idleFor(1);
        assertEquals(2, retried.getConnectCount());
        assertTrue(bt.isConnectedBLEDevice(retried.device));
        assertEquals(244, bt.getBleMtu(retried.device)); // the retry keeps the caller's param
    }

    @Test
    public void repeatedConnectionStatesAreReportedOnce() {
        StandInBleDevice dev = new StandInBleDevice(A).setSilent(true);
        bt.connectBLEDevice(dev.device, param());
        // A second request for a device already connecting returns true but starts no new connect
        // attempt.
        assertTrue(bt.connectBLEDevice(dev.device, param())); // asked again while connecting
        // A repeated CONNECTING change from the gatt must not add a second report.
        shadowOf(dev.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, STATE_CONNECTING);
        idle();
        assertEquals(list(STATE_CONNECTING), states);
        assertEquals(1, dev.getConnectCount());
    }

    @Test
    public void mtuFallsBackTo20WhenRequestFailsOrIsNotAnswered() {
        // An MTU request answered with failure still leads to CONNECTED, but the MTU falls back to
        // 20.
        StandInBleDevice failing = new StandInBleDevice(A).setMtuStatus(BluetoothGatt.GATT_FAILURE);
        bt.connectBLEDevice(failing.device, param());
        idle();
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED), states);
        assertEquals(20, bt.getBleMtu(failing.device));
        bt.disconnectBLEDevice(failing.device);
        idle();

        states.clear();
        // The MTU request gets no reply, so CONNECTED is held back until 6000 ms have passed and
        // then reported with MTU 20.
        StandInBleDevice unanswered = new StandInBleDevice(B).setMtuStatus(StandInBleDevice.NO_ANSWER);
        bt.connectBLEDevice(unanswered.device, param());
        idleFor(5999);
        assertEquals(list(STATE_CONNECTING), states);
        idleFor(1);
        assertEquals(list(STATE_CONNECTING, STATE_CONNECTED), states);
        assertEquals(20, bt.getBleMtu(unanswered.device));
    }
}
