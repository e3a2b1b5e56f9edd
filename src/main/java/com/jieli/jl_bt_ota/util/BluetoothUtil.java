/*
 * Static helpers for Android Bluetooth: a BLE feature check, an adapter-enabled check, device
 * comparison by MAC address, readable text for devices, transports and connection states, a dump
 * of a GATT service table to JL_Log, and a reflective call that clears a GATT client's cached
 * services. Device names and the refresh call are reached only after CommonUtil confirms the
 * connect permission. The adapter check uses the context stored through CommonUtil.setMainContext
 * when one has been set.
 */
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

/**
 * 蓝牙工具类
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /**
     * A null context gives false rather than an exception; otherwise the package manager is asked
     * for the BLE system feature.
     */
    public static boolean hasBle(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 蓝牙是否打开: 优先使用主上下文的适配器, 否则使用默认适配器
     */
    public static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = null;
        // getMainContext returns null until setMainContext has been called, and in that case only
        // the default adapter is tried.
        Context context = CommonUtil.getMainContext();
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) adapter = manager.getAdapter();
        }
        // Reached when there is no main context, no BluetoothManager service, or that service has
        // no adapter; on hardware without Bluetooth adapter stays null and the result is false.
        if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * A null device gives the text "null". With isShowName and the connect permission the result
     * looks like "name(11:22:33:44:55:66)", where a null name prints as "null(...)"; otherwise it
     * is the bare address, so the name is read only when permitted.
     */
    public static String printBtDeviceInfo(Context context, BluetoothDevice device, boolean isShowName) {
        if (device == null) return "null";
        if (isShowName && CommonUtil.checkHasConnectPermission(context)) {
            return CommonUtil.formatString("%s(%s)", device.getName(), device.getAddress());
        }
        return device.getAddress();
    }

    public static boolean deviceEquals(BluetoothDevice device1, BluetoothDevice device2) {
        // Compares by address only, so two BluetoothDevice objects for the same MAC are equal; the
        // result is false if either is null, including both.
        return device1 != null && device2 != null && device1.getAddress().equals(device2.getAddress());
    }

    public static void printBleGattServices(Context context, BluetoothDevice device, BluetoothGatt gatt, int status) {
        if (gatt == null) return;
        // The device is printed without its name, so this header line does not depend on the
        // connect permission.
        JL_Log.d(TAG, "printBleGattServices", CommonUtil.formatString("device : %s, status : %d",
                printBtDeviceInfo(context, device, false), status));
        for (BluetoothGattService service : gatt.getServices()) {
            JL_Log.d(TAG, "printBleGattServices", "service : " + service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Properties print as a hex bit mask, e.g. read (0x02) plus notify (0x10) shows as
                // 0x12.
                JL_Log.d(TAG, "printBleGattServices", CommonUtil.formatString("  characteristic : %s, properties : 0x%X",
                        characteristic.getUuid(), characteristic.getProperties()));
            }
        }
    }

    public static String printTransport(int transport) {
        switch (transport) {
            case BluetoothDevice.TRANSPORT_AUTO:
                return "TRANSPORT_AUTO";
            case BluetoothDevice.TRANSPORT_BREDR:
                return "TRANSPORT_BREDR";
            case BluetoothDevice.TRANSPORT_LE:
                return "TRANSPORT_LE";
            default:
                // Unlisted values keep their raw number, e.g. 5 gives "UNKNOWN(5)".
                return "UNKNOWN(" + transport + ")";
        }
    }

    public static String printBtConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * 通过反射调用隐藏的BluetoothGatt#refresh, 清除设备缓存
     */
    public static boolean refreshBleDeviceCache(Context context, BluetoothGatt gatt) {
        // Returns false without trying when gatt is null or the permission check fails, which
        // includes a null context.
        if (gatt == null || !CommonUtil.checkHasConnectPermission(context)) return false;
        try {
            // getMethod finds only public methods; if refresh() is not found,
            // NoSuchMethodException goes to the catch and the result is false.
            Method refresh = gatt.getClass().getMethod("refresh");
            Object result = refresh.invoke(gatt);
            // A null or non-Boolean return counts as failure; only a Boolean true from the call
            // gives true.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            // Reflection and invocation exceptions are logged as warnings and turned into false
            // rather than thrown to the caller.
            JL_Log.w(TAG, "refreshBleDeviceCache", "Exception : " + e);
            return false;
        }
    }
}
