/*
 * Keeps a list of listeners of type T and passes each event to every registered listener on the
 * Android main thread. Subclasses wrap an event in an ICallbackHandler lambda and hand it to
 * callbackEvent. callbackEvent builds a CallbackRunnable over the shared list, then runs it at
 * once on the main thread or posts it to the main looper from any other thread. release clears the
 * listeners and drops runnables still queued.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 基础回调处理类
 */
public abstract class BaseCallbackHelper<T> {

    protected final ArrayList<T> callbacks = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 设置回调
     *
     * @param callback 回调
     * @return 如果添加成功返回true,否则返回false
     */
    public boolean addCallback(T callback) {
        if (callback == null) return false;

        // Duplicates are found with equals. A listener already present still returns true, so true
        // means it is registered, not that it was newly added.
        boolean isAdded = callbacks.contains(callback);
        if (!isAdded) {
            isAdded = callbacks.add(callback);
        }
        return isAdded;
    }

    /**
     * 回调执行
     *
     * @param handler 执行内容
     */
    protected void callbackEvent(ICallbackHandler<T> handler) {
        if (handler == null) return;

        // The runnable keeps the live list and copies it only when it runs, so a posted event
        // reaches listeners that were added before it runs.
        Runnable runnable = new CallbackRunnable<>(callbacks, handler);
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        callbacks.clear();
        // A null token discards every pending runnable this handler posted, so events queued
        // before release are never delivered.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 删除回调
     *
     * @param callback 回调
     * @return 如果删除成功返回true,否则返回false
     */
    public boolean removeCallback(T callback) {
        return null != callback && !callbacks.isEmpty() && callbacks.remove(callback);
    }


    /**
     * 回调执行接口
     *
     * @param <T> 回调
     */
    public interface ICallbackHandler<T> {
        void onHandle(T callback);
    }


    private static class CallbackRunnable<T> implements Runnable {
        private final ArrayList<T> callbackList;
        private final ICallbackHandler<T> handler;

        public CallbackRunnable(ArrayList<T> callbackList, ICallbackHandler<T> handler) {
            this.callbackList = callbackList;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (callbackList == null || callbackList.isEmpty() || null == handler) return;
            ArrayList<T> callbacks = new ArrayList<>(callbackList);
            for (T callback : callbacks) {
                // If onHandle throws, the loop stops and the remaining listeners miss the event.
                handler.onHandle(callback);
            }
        }
    }

}
