/*
 * Checks that BtEventCallbackHelper passes every IBluetoothCallback event, unchanged, to each
 * callback it holds, and never to a removed one. Each event must arrive on the main thread,
 * including events raised on another thread. The recording proxies log one line per call, and the
 * test compares those logs with a log made by calling a recorder directly.
 */
package com.jieli.jl_bt_ota.tool.callback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtEventCallbackHelperTest {
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
    private final BleScanMessage message = new BleScanMessage();
    private final BaseError error = new BaseError(1, 2, "e");
    private final CommandBase<?, ?> command = new CommandBase<>(3, null, false);

    // records each event with its arguments and whether it came on the main thread
    private static IBluetoothCallback recorder(List<String> log) {
        return (IBluetoothCallback) Proxy.newProxyInstance(IBluetoothCallback.class.getClassLoader(),
                new Class<?>[]{IBluetoothCallback.class}, (proxy, m, a) -> {
                    // equals and hashCode are answered by identity so that the helper can find
                    // this proxy when adding or removing it. Without this, those calls would be
                    // logged and would return null.
                    if (m.getName().equals("equals")) return proxy == a[0];
                    if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    log.add((Looper.myLooper() == Looper.getMainLooper()) + " " + m.getName() + Arrays.toString(a));
                    return null;
                });
    }

    /**
     * Raises all eleven events once, in a fixed order, so that two logs can be compared line by
     * line.
     */
    private void raiseAll(IBluetoothCallback cb) {
        cb.onA2dpStatus(device, 1);
        cb.onAdapterStatus(true, false);
        cb.onBleDataBlockChanged(device, 2, 3);
        cb.onBtDeviceConnection(device, 4);
        cb.onConnection(device, 5);
        cb.onDiscovery(device, message);
        cb.onDiscoveryStatus(false, true);
        cb.onHfpStatus(device, 6);
        cb.onError(error);
        cb.onMandatoryUpgrade(device);
        cb.onReceiveCommand(device, command);
    }

    @Test
    public void givesEachEventToEveryCallbackOnMainThread() throws Exception {
        List<String> expected = new ArrayList<>();
        // The reference log comes from calling a recorder directly on the test's main thread, so
        // every line starts with true.
        raiseAll(recorder(expected));
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        BtEventCallbackHelper helper = new BtEventCallbackHelper();
        helper.addCallback(recorder(first));
        helper.addCallback(recorder(second));
        IBluetoothCallback gone = recorder(removed);
        helper.addCallback(gone);
        assertTrue(helper.removeCallback(gone));

        raiseAll(helper);
        assertEquals(expected, first);
        // Events raised on a background thread still have to be logged as true. They only appear
        // once the main looper has been idled, which runs the work posted to it.
        Thread thread = new Thread(() -> raiseAll(helper));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        expected.addAll(expected);
        assertEquals(expected, first);
        assertEquals(expected, second);
        assertTrue(removed.isEmpty());
    }
}
