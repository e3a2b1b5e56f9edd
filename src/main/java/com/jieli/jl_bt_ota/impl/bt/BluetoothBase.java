/*
 * Base for the Bluetooth helpers: it resolves the Bluetooth adapter, keeps a callback manager and
 * an OTA configuration, and listens for adapter on/off broadcasts, forwarding real state changes
 * to registered callbacks. A main-looper Handler runs code on the main thread and also serves as a
 * timer. Each action id is a message what value, so executeTimeoutTask schedules it,
 * isHasTimeoutTask queries it and removeTimeoutTask cancels it, while subclasses react by
 * overriding handleMessageEvent. The receiver is registered in the constructor and is undone by
 * release.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.tool.callback.BtAssistantCallbackManager;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

class BluetoothBase {
    protected final Context mContext;
    protected final BluetoothAdapter mBluetoothAdapter;
    protected final BtAssistantCallbackManager mCallbackManager;
    /**
     * Timeout messages are delivered to handleMessageEvent on the main thread, with the action id
     * as msg.what and the device, if any, as msg.obj.
     */
    protected final Handler mUIHandler = new Handler(Looper.getMainLooper(), this::handleMessageEvent);
    protected final boolean mHasBle;
    protected static final int OPERATION_TIMEOUT = 6000;
    protected String TAG = this.getClass().getSimpleName();
    private BluetoothOTAConfigure otaConfigure;
    private BluetoothAdapterReceiver adapterReceiver;

    public BluetoothBase(Context context) {
        this.mContext = CommonUtil.checkNotNull(context, "Context can not be null.");
        CommonUtil.setMainContext(context);
        mHasBle = BluetoothUtil.hasBle(context);
        mCallbackManager = new BtAssistantCallbackManager();
        otaConfigure = BluetoothOTAConfigure.createDefault();

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // Falls back to the default adapter if the system service or its adapter is unavailable.
        // The result can still be null on hardware without Bluetooth, which isBluetoothEnable
        // guards against.
        this.mBluetoothAdapter = bluetoothAdapter != null ? bluetoothAdapter : BluetoothAdapter.getDefaultAdapter();
        registerAdapterReceiver();
        JL_Log.i(TAG, "init", "clazz : " + this);
    }

    public void addOnBtAssistantCallback(OnBtAssistantCallback callback) {
        mCallbackManager.addCallback(callback);
    }

    public void configure(BluetoothOTAConfigure configure) {
        if (configure == null) return;
        this.otaConfigure = configure;
    }

    /**
     * 添加某个动作的超时回调，如果在超时时间前移除，则不会回调
     * @param action 动作标识
     * @param device 操作对象
     * @param timeout 超时时间，0或负数则立即回调
     */
    protected void executeTimeoutTask(int action, BluetoothDevice device, long timeout){
        // Removing first keeps at most one pending timer per action, so rescheduling restarts the
        // countdown rather than adding a second callback.
        removeTimeoutTask(action);
        // Negative timeouts are clamped to zero, so the message is handled on the next pass of the
        // main loop.
        if (timeout < 0) timeout = 0;
        if(device == null) {
            mUIHandler.sendEmptyMessageDelayed(action, timeout);
        } else {
            Message message = mUIHandler.obtainMessage(action, device);
            mUIHandler.sendMessageDelayed(message, timeout);
        }
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return otaConfigure;
    }

    public boolean isBluetoothEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    //判断某个动作是否有超时任务
    protected boolean isHasTimeoutTask(int action){
        return mUIHandler.hasMessages(action);
    }

    /**
     * Returns true when the operation must not proceed. The checks run in the order permission,
     * device, adapter state, so only the first failing reason is logged.
     */
    protected boolean isInvalidEnv(String method, BluetoothDevice device) {
        if (!CommonUtil.checkHasConnectPermission(mContext)) {
            JL_Log.w(TAG, method, "Missing connect permissions.");
            return true;
        }
        if (device == null) {
            JL_Log.w(TAG, method, "Device is null.");
            return true;
        }
        if (!BluetoothUtil.isBluetoothEnable()) {
            JL_Log.w(TAG, method, "Bluetooth is off.");
            return true;
        }
        return false;
    }

    /**
     * The default consumes every message without acting on it; subclasses override this to handle
     * their timeout actions.
     */
    protected boolean handleMessageEvent(Message msg) {
        return true;
    }

    protected void onAdapterStatus(boolean enable) {
        mCallbackManager.onAdapterStatus(enable, mHasBle);
    }

    protected String printBtDeviceInfo(BluetoothDevice device) {
        return printBtDeviceInfo(device, true);
    }

    public void release() {
        unregisterAdapterReceiver();
        // Passing null drops every pending message and posted runnable, so no outstanding timeout
        // task fires after release.
        mUIHandler.removeCallbacksAndMessages(null);
        mCallbackManager.release();
        JL_Log.i(TAG, "release", "clazz : " + this);
    }

    public void removeOnBtAssistantCallback(OnBtAssistantCallback callback) {
        mCallbackManager.removeCallback(callback);
    }

    protected void removeTimeoutTask(int action){
        mUIHandler.removeMessages(action);
    }

    protected void runOnMainThread(Runnable runnable) {
        if (runnable == null) return;
        // Compares thread ids to decide. Off the main thread the runnable is queued on the main
        // looper and runs later; on it, the runnable runs at once and synchronously.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            mUIHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    protected String printBtDeviceInfo(BluetoothDevice device, boolean isShowName) {
        return BluetoothUtil.printBtDeviceInfo(mContext, device, isShowName);
    }

    private void registerAdapterReceiver() {
        // Guards against double registration; unregisterAdapterReceiver resets the field so
        // registering again becomes possible.
        if (adapterReceiver != null || mContext == null) return;
        adapterReceiver = new BluetoothAdapterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(adapterReceiver, intentFilter);
    }

    private void unregisterAdapterReceiver() {
        if (adapterReceiver != null && mContext != null) {
            mContext.unregisterReceiver(adapterReceiver);
            adapterReceiver = null;
        }
    }

    private class BluetoothAdapterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // A missing state extra yields -1, and such broadcasts are ignored.
                if (state == -1) return;
                JL_Log.i(TAG, "ACTION_STATE_CHANGED", "state : " + state + ", prevState : " + preState);
                // Only a change to fully off or fully on is reported. Intermediate turning-on or
                // turning-off states and repeats of the same state produce no callback.
                if(preState != state) {
                    if (BluetoothAdapter.STATE_OFF == state) {
                        onAdapterStatus(false);
                    } else if (BluetoothAdapter.STATE_ON == state) {
                        onAdapterStatus(true);
                    }
                }
            }
        }
    }
}
