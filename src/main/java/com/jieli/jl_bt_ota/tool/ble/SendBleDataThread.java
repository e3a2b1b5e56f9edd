/*
 * Runs one worker thread that takes queued BLE send tasks in order and cuts each payload into
 * MTU-sized pieces. It writes the pieces one at a time and waits for each write result before
 * sending the next. Producers call addSendTask, and the write-completion path calls
 * wakeupSendThread, which hands the result to the waiting piece only when device, service and
 * characteristic match. IBleOperation supplies the MTU and performs the writes. Tasks still queued
 * when the loop ends are reported as failed, and the listener then gets state 0.
 */
package com.jieli.jl_bt_ota.tool.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.model.ble.BleSendTask;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.jieli.jl_bt_ota.util.UuidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * BLE数据发送线程: 按顺序发送任务, 数据按设备的BLE MTU分包
 */
public class SendBleDataThread extends Thread {
    private static final String TAG = "SendBleDataThread";
    /**
     * 等待写入结果的超时时间(毫秒)
     */
    private static final long WRITE_RESULT_TIMEOUT = 3000;

    private final IBleOperation bleOperation;
    private final OnThreadStateListener listener;
    /**
     * Guarded by its own monitor, which also carries the idle-wait signal from addSendTask and
     * stopThread to run.
     */
    private final LinkedList<BleSendTask> taskQueue = new LinkedList<>();
    private final Object resultLock = new Object();
    /**
     * Both fields are touched only under resultLock; writingParam decides which results are
     * accepted, and writeResult carries the accepted one to writePiece.
     */
    private BleSendParam writingParam; //正在写入的分包
    private BleSendTask writeResult;   //分包的写入结果
    private volatile boolean isRunning = true;

    public SendBleDataThread(IBleOperation bleOperation, OnThreadStateListener listener) {
        super(TAG);
        this.bleOperation = CommonUtil.checkNotNull(bleOperation, "IBleOperation can not be null.");
        this.listener = listener;
    }

    /**
     * 添加发送任务
     *
     * @return 线程已停止时返回false
     */
    public boolean addSendTask(BleSendTask task) {
        // Refused once isRunning is false, so callers learn the task will not be sent.
        if (task == null || !isRunning) return false;
        synchronized (taskQueue) {
            taskQueue.add(task);
            taskQueue.notifyAll();
        }
        return true;
    }

    /**
     * 通知写入结果, 唤醒等待中的发送
     *
     * @param result 写入结果(设备, 服务, 特征值, 状态)
     */
    public void wakeupSendThread(BleSendTask result) {
        if (result == null) return;
        synchronized (resultLock) {
            // Results for anything other than the piece now in flight are ignored, including late
            // results that arrive after writePiece has timed out and cleared writingParam.
            if (writingParam == null || !BluetoothUtil.deviceEquals(writingParam.getDevice(), result.getDevice())
                    || !UuidUtil.equalUUID(writingParam.getServiceUUID(), result.getServiceUUID())
                    || !UuidUtil.equalUUID(writingParam.getCharacteristicUUID(), result.getCharacteristicUUID())) {
                return;
            }
            writeResult = result;
            resultLock.notifyAll();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Both monitors are notified so the thread wakes whether it is idle on the queue or waiting
     * for a write result, and then sees isRunning false.
     */
    public void stopThread() {
        isRunning = false;
        synchronized (taskQueue) {
            taskQueue.notifyAll();
        }
        synchronized (resultLock) {
            resultLock.notifyAll();
        }
    }

    @Override
    public void run() {
        JL_Log.d(TAG, "run", "start. id : " + getId());
        while (isRunning) {
            BleSendTask task;
            synchronized (taskQueue) {
                if (taskQueue.isEmpty()) {
                    try {
                        // Waits with no timeout until addSendTask or stopThread notifies; an
                        // interrupt ends the loop, and continue re-checks isRunning and the queue
                        // after waking.
                        taskQueue.wait(); //空闲时等待
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                task = taskQueue.poll();
            }
            sendTask(task);
        }
        // Set again because an interrupt can end the loop while isRunning is still true, and
        // addSendTask must refuse new work from here on.
        isRunning = false;
        List<BleSendTask> unsentTasks;
        synchronized (taskQueue) {
            // Snapshot and clear under the lock, then report outside it, so callbacks never run
            // while the queue monitor is held.
            unsentTasks = new ArrayList<>(taskQueue);
            taskQueue.clear();
        }
        for (BleSendTask task : unsentTasks) {
            notifyResult(task, false);
        }
        JL_Log.d(TAG, "run", "end. id : " + getId());
        // State 0 with this thread's id tells the owner the worker has ended.
        if (listener != null) listener.onThreadStateChange(new ThreadState(0, getId()));
    }

    private void sendTask(BleSendTask task) {
        byte[] data = task.getData();
        int mtu = bleOperation.getBleMtu(task.getDevice());
        // Null or empty data, or an MTU of zero or less, fails at once without writing anything.
        boolean result = data != null && data.length > 0 && mtu > 0;
        int offset = 0;
        while (result && offset < data.length) {
            // For example, 50 bytes at MTU 20 give pieces for bytes 0–19, 20–39 and 40–49, the
            // last one shorter.
            byte[] piece = Arrays.copyOfRange(data, offset, Math.min(offset + mtu, data.length));
            // A failed piece is resent from the same offset; the task gives up when the thread is
            // stopping or when the task's isSendFailedOverLimit returns true, which ends the loop
            // with result false.
            if (writePiece(task, piece)) {
                offset += piece.length;
            } else {
                //失败则重发该分包, 直到超过重试次数
                result = isRunning && !task.isSendFailedOverLimit();
            }
        }
        JL_Log.d(TAG, "sendTask", CommonUtil.formatString("result : %s, mtu : %d, %s", result, mtu, task));
        // Reports the whole original payload, not the last piece, with the overall outcome.
        notifyResult(task, result);
    }

    private boolean writePiece(BleSendTask task, byte[] piece) {
        // Each piece gets its own BleSendParam with a null callback, because its outcome is read
        // from writeResult.
        BleSendParam param = new BleSendParam(task.getDevice(), task.getServiceUUID(), task.getCharacteristicUUID(),
                task.getWriteType(), piece, task.getSendParam().getRetryLimit(), null);
        synchronized (resultLock) {
            // The piece is registered and any stale result cleared before writing, so a result
            // that arrives while writeBleData is still running is matched and kept.
            writingParam = param;
            writeResult = null;
        }
        // Called outside resultLock so that wakeupSendThread can deliver a result during the write
        // without blocking on this thread.
        boolean isWrite = bleOperation.writeBleData(param);
        synchronized (resultLock) {
            //写入结果可能在等待前已经到达
            long deadline = System.nanoTime() + WRITE_RESULT_TIMEOUT * 1000000L;
            // The remaining time is recomputed from a nanoTime deadline, so spurious or unrelated
            // wake-ups do not stretch the 3000 ms limit; if the write call returned false the wait
            // is skipped.
            long remainMs = WRITE_RESULT_TIMEOUT;
            while (isWrite && isRunning && writeResult == null && remainMs > 0) {
                try {
                    resultLock.wait(remainMs);
                } catch (InterruptedException e) {
                    break;
                }
                remainMs = (deadline - System.nanoTime()) / 1000000L;
            }
            // Clearing both fields means later results for this piece no longer match in
            // wakeupSendThread.
            BleSendTask result = writeResult;
            writingParam = null;
            writeResult = null;
            // Success needs the write to have started, a matching result to have arrived in time,
            // and GATT_SUCCESS status; stopping or an interrupt with no result gives false.
            return isWrite && result != null && result.getStatus() == BluetoothGatt.GATT_SUCCESS;
        }
    }

    private void notifyResult(BleSendTask task, boolean result) {
        OnBleSendDataCallback callback = task.getCallback();
        if (callback != null) {
            callback.onResult(task.getDevice(), task.getServiceUUID(), task.getCharacteristicUUID(), result, task.getData());
        }
    }

    /**
     * BLE操作接口
     */
    public interface IBleOperation {
        /**
         * Gives the piece size for the device; a value of zero or less makes every task for it
         * fail.
         */
        int getBleMtu(BluetoothDevice device);

        /**
         * Returns whether the write was started; only true leads to waiting for the result through
         * wakeupSendThread.
         */
        boolean writeBleData(BleSendParam param);
    }

    /**
     * 线程状态监听器
     */
    public interface OnThreadStateListener {
        void onThreadStateChange(ThreadState state);
    }

    /**
     * 线程状态
     */
    public static class ThreadState {
        /**
         * 0 表示线程已结束
         */
        private final int state;
        private final long id;

        public ThreadState(int state, long id) {
            this.state = state;
            this.id = id;
        }

        public int getState() {
            return state;
        }

        public long getId() {
            return id;
        }
    }
}
