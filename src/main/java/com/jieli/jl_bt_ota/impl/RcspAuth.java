/*
 * Runs challenge-response authentication per device for an RCSP link. startAuth writes 0x00
 * followed by 16 random bytes through the IBtProxy and arms a 5 s timeout on a main-looper
 * Handler. handleAuthData then compares the device's 0x01-prefixed answer with AuthCipher.encrypt
 * of the same challenge. A pending challenge lives in a map keyed by device address, and the
 * presence of that entry is what marks a device as waiting. Clearing it through stopAuth, a
 * settled answer or the timeout ends the wait.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.tool.auth.AuthCipher;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备认证
 * <p>
 * 手机 -> 设备: 00 + 16字节随机挑战数据<br>
 * 设备 -> 手机: 01 + 挑战数据的16字节加密结果
 * </p>
 */
public class RcspAuth {
    private static final String TAG = "RcspAuth";
    /**
     * 认证数据发送失败
     */
    public static final int ERR_AUTH_SEND_FAILED = 1;
    /**
     * 设备的认证数据不正确
     */
    public static final int ERR_AUTH_DATA_MISMATCH = 2;
    /**
     * 等待设备认证数据超时
     */
    public static final int ERR_AUTH_TIMEOUT = 3;
    /**
     * The timeout for the device's answer and the size of the random challenge. The device's
     * answer is this size plus one type byte, 17 bytes in all.
     */
    private static final long AUTH_TIMEOUT_MS = 5000;
    private static final int CHALLENGE_LENGTH = 16;

    private final IBtProxy btProxy;
    private final OnRcspAuthListener listener;
    /**
     * Holds at most one pending task per address; a new startAuth for the same address replaces
     * and cancels the old one.
     */
    private final Map<String, AuthTask> authTasks = new ConcurrentHashMap<>();
    /**
     * Timeouts run on the main looper, so a timeout failure reaches the listener on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    /**
     * AuthCipher.init() runs during construction and its result goes straight to onInitResult, so
     * the listener must already be usable when it is passed in.
     */
    public RcspAuth(IBtProxy btProxy, OnRcspAuthListener listener) {
        this.btProxy = CommonUtil.checkNotNull(btProxy, "IBtProxy can not be null.");
        this.listener = CommonUtil.checkNotNull(listener, "OnRcspAuthListener can not be null.");
        listener.onInitResult(AuthCipher.init());
    }

    /**
     * 开始认证: 发送挑战数据
     *
     * @param device 蓝牙设备
     * @return 是否发送成功
     */
    public boolean startAuth(BluetoothDevice device) {
        if (device == null) return false;
        // Cancels any earlier pending challenge for this device without reporting it.
        stopAuth(device);
        byte[] challenge = new byte[CHALLENGE_LENGTH];
        random.nextBytes(challenge);
        AuthTask task = new AuthTask(device, challenge);
        // The entry is stored and the timeout armed before the write, so an answer that arrives
        // during or right after writeData already finds its challenge.
        authTasks.put(device.getAddress(), task);
        handler.postDelayed(task, AUTH_TIMEOUT_MS);
        // The frame is 0x00 in byte 0 and the challenge in bytes 1 to 16, 17 bytes in all.
        byte[] data = new byte[CHALLENGE_LENGTH + 1];
        data[0] = 0x00;
        System.arraycopy(challenge, 0, data, 1, CHALLENGE_LENGTH);
        JL_Log.d(TAG, "startAuth", "device : " + device + ", data : " + CHexConver.byte2HexStr(data));
        // A failed write cancels the entry and the timeout, then reports ERR_AUTH_SEND_FAILED; the
        // return value repeats that outcome.
        if (!btProxy.writeData(device, data)) {
            stopAuth(device);
            listener.onAuthFailed(device, ERR_AUTH_SEND_FAILED, "Failed to send auth data.");
            return false;
        }
        return true;
    }

    /**
     * 处理设备的认证数据
     *
     * @param device 蓝牙设备
     * @param data   数据
     * @return 设备是否在认证中
     */
    public boolean handleAuthData(BluetoothDevice device, byte[] data) {
        // Returns false when no challenge is pending for this device, which tells the caller the
        // data was not handled as auth data. Otherwise the entry and the timeout are cleared
        // before checking, so one answer settles the challenge and a later packet returns false.
        AuthTask task = device == null ? null : authTasks.get(device.getAddress());
        if (task == null) return false;
        stopAuth(device);
        byte[] expected = AuthCipher.encrypt(task.challenge);
        // Passes only if the cipher gave a result and the data is 17 bytes, starts with 0x01, and
        // has bytes 1 to 16 equal to encrypt(challenge). For example, a 16-byte answer or a
        // leading 0x00 fails with ERR_AUTH_DATA_MISMATCH. The method returns true whether the
        // check passed or not.
        boolean isPass = expected != null && data != null && data.length == CHALLENGE_LENGTH + 1 && data[0] == 0x01
                && Arrays.equals(expected, Arrays.copyOfRange(data, 1, data.length));
        JL_Log.d(TAG, "handleAuthData", "device : " + device + ", isPass : " + isPass);
        if (isPass) {
            listener.onAuthSuccess(device);
        } else {
            listener.onAuthFailed(device, ERR_AUTH_DATA_MISMATCH, "Auth data mismatch : " + CHexConver.byte2HexStr(data));
        }
        return true;
    }

    /**
     * Does nothing for a null device or one with no pending task, and never calls the listener.
     */
    public void stopAuth(BluetoothDevice device) {
        if (device == null) return;
        AuthTask task = authTasks.remove(device.getAddress());
        if (task != null) handler.removeCallbacks(task);
    }

    /**
     * Drops every pending timeout and entry on this handler without reporting failures for them.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        authTasks.clear();
    }

    /**
     * 认证事件监听器
     */
    public interface OnRcspAuthListener {
        void onAuthFailed(BluetoothDevice device, int code, String message);

        void onAuthSuccess(BluetoothDevice device);

        void onInitResult(boolean result);
    }

    /**
     * 认证任务, 超时执行
     */
    private class AuthTask implements Runnable {
        private final BluetoothDevice device;
        private final byte[] challenge;

        AuthTask(BluetoothDevice device, byte[] challenge) {
            this.device = device;
            this.challenge = challenge;
        }

        @Override
        public void run() {
            // remove(key, this) succeeds only if this task is still the entry for the address. A
            // task that was replaced by a newer startAuth, or already settled, therefore reports
            // nothing.
            if (!authTasks.remove(device.getAddress(), this)) return;
            listener.onAuthFailed(device, ERR_AUTH_TIMEOUT, "Timed out waiting for auth data.");
        }
    }
}
