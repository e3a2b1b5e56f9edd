/*
 * Ties an IBtProxy link to an RCSP session. The constructor builds RcspAuth and RcspDataHandler on
 * the same proxy and registers a link listener, and release undoes all of it. On connect the
 * device is marked not authenticated and a challenge is sent. Until DeviceStatusManager marks the
 * device as authenticated, incoming bytes go to RcspAuth; after that they go to RcspDataHandler.
 * Outgoing commands get an 8-bit sequence number and are queued on the data handler together with
 * their timeout and callback.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.interfaces.command.OnDataHandlerListener;
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;
import com.jieli.jl_bt_ota.tool.DeviceStatusManager;
import com.jieli.jl_bt_ota.tool.data_handler.RcspDataHandler;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

/**
 * RCSP会话: 认证已连接的设备, 并收发其命令
 * <p>
 * 注意: 本类不声明匿名类, 以免与 RcspOpImpl$1 重名
 * </p>
 */
public class RcspOpImpl {
    /**
     * Package-private, unlike the fields below, so code elsewhere in this package can read them.
     */
    final String tag = "RcspOpImpl";
    final DeviceStatusManager deviceManager = new DeviceStatusManager();
    final OnRcspCallback callback;
    private final IBtProxy btProxy;
    private final RcspAuth rcspAuth;
    private final RcspDataHandler dataHandler;
    private final OnBtListener btListener;
    /**
     * Starts at -1 so that the first number handed out is 0.
     */
    private int sequenceNumber = -1;

    /**
     * The auth listener exists before RcspAuth's constructor runs, because that constructor calls
     * onInitResult at once. The link listener is registered last, after every field has been set.
     */
    public RcspOpImpl(IBtProxy btProxy, OnRcspCallback callback) {
        this.btProxy = CommonUtil.checkNotNull(btProxy, "IBtProxy can not be null.");
        this.callback = CommonUtil.checkNotNull(callback, "OnRcspCallback can not be null.");
        rcspAuth = new RcspAuth(btProxy, new RcspOpImpl$1(this));
        dataHandler = new RcspDataHandler(btProxy, new DataHandlerListener());
        btListener = new RcspOpImpl$2(this);
        btProxy.registerBtListener(btListener);
    }

    /**
     * 发送RCSP命令
     *
     * @param device    蓝牙设备
     * @param command   命令
     * @param timeoutMs 等待回复的超时时间
     * @param callback  命令回调
     */
    public <C extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void sendRcspCommand(
            BluetoothDevice device, C command, int timeoutMs, CommandCallback<C> callback) {
        // A null command is dropped, so its callback is never called.
        if (command == null) return;
        // Each call takes the next sequence number and stamps it on the caller's command object
        // before queuing.
        command.setOpCodeSn(nextSequenceNumber());
        dataHandler.addSendData(new SendDataInfo<>(device, 1, command, timeoutMs, callback));
    }

    /**
     * Unregisters first, so no new link events arrive while auth, the data handler and the device
     * states are torn down.
     */
    public void release() {
        btProxy.unregisterBtListener(btListener);
        rcspAuth.release();
        dataHandler.release();
        deviceManager.release();
    }

    void handleAuthSuccess(BluetoothDevice device) {
        JL_Log.i(tag, "handleAuthSuccess", "device : " + device);
        callback.onRcspInit(device, true);
    }

    /**
     * A new connection always restarts auth from the not-authenticated state. A disconnect cancels
     * any pending challenge and forgets the device. Other states are only logged.
     */
    void handleBtConnection(BluetoothDevice device, int status) {
        JL_Log.i(tag, "handleBtConnection", "device : " + device + ", status : " + BluetoothUtil.printBtConnectionState(status));
        if (status == BluetoothProfile.STATE_CONNECTED) {
            deviceManager.updateDeviceIsAuth(device, false);
            rcspAuth.startAuth(device);
        } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
            rcspAuth.stopAuth(device);
            deviceManager.removeDevice(device);
        }
    }

    /**
     * Before authentication, every packet is offered to RcspAuth and goes no further, whatever
     * handleAuthData returns. After authentication, packets go to the data handler.
     */
    void handleBtReceivedData(BluetoothDevice device, byte[] data) {
        if (!deviceManager.isAuthDevice(device)) {
            rcspAuth.handleAuthData(device, data);
            return;
        }
        dataHandler.addRecvData(new ReceivedDataInfo(device, data));
    }

    /**
     * Synchronized so that concurrent sends never share a number. The mask wraps the sequence
     * within 0 to 255; for example, 255 + 1 becomes 0.
     */
    private synchronized int nextSequenceNumber() {
        sequenceNumber = (sequenceNumber + 1) & 0xFF;
        return sequenceNumber;
    }

    /**
     * Passes commands the device starts, and protocol errors, from the data handler straight to
     * the app's OnRcspCallback.
     */
    private class DataHandlerListener implements OnDataHandlerListener {
        @Override
        public void onReceivedCmd(BluetoothDevice device, CommandBase command) {
            callback.onRcspCommand(device, command);
        }

        @Override
        public void onRCSPError(BluetoothDevice device, BaseError error) {
            callback.onRcspError(device, error);
        }
    }
}
