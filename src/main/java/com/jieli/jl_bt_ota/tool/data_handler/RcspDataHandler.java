/*
 * Sends command packets through a Bluetooth proxy and matches the bytes that come back to them,
 * doing all queued work on one worker thread. addSendData writes a packet with up to three
 * attempts. When a reply is expected, it caches the command, keeps the send info pending and
 * schedules a TimeOutCheck keyed by sequence number and opcode. addRecvData parses raw bytes into
 * packets, pairs replies with pending sends and passes device-initiated commands to the listener.
 * Callbacks and errors are delivered on the main thread, and a timeout resends until the resend
 * limit, then reports an error.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.command.OnDataHandlerListener;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;
import com.jieli.jl_bt_ota.tool.ParseHelper;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 指令处理器
 */
public class RcspDataHandler implements IDataHandler {
    private final String logTag = "RcspDataHandler";
    private final IBtProxy btProxy;
    private final OnDataHandlerListener listener;
    private final RcspParser parser;
    /**
     * Sends still waiting for a reply; an entry leaves on a matching reply, on the final timeout
     * or when its write fails.
     */
    private final CopyOnWriteArrayList<SendDataInfo<?>> pendingSendInfos = new CopyOnWriteArrayList<>();
    private final Handler mainHandler;
    /**
     * The posted work of addSendData and addRecvData runs here in posting order, so pending sends,
     * the cache and lastCommand are changed from this thread except in release.
     */
    private final HandlerThread handlerThread = new HandlerThread("RcspDataHandler");
    private final Handler workHandler;
    private final CommandCache commandCache;
    /**
     * Last device-initiated command forwarded, used to drop an identical command that arrives
     * again right after it.
     */
    private CommandBase lastCommand;

    /**
     * 构造函数
     */
    public RcspDataHandler(IBtProxy btProxy, OnDataHandlerListener listener) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.btProxy = CommonUtil.checkNotNull(btProxy, "IBtProxy can not be null.");
        this.listener = listener;
        commandCache = new CommandCache();
        this.parser = new RcspParser();
        // The thread must be running before getLooper is called, because the worker handler is
        // built on its looper.
        handlerThread.start();
        // Messages sent with a key (the timeout checks) carry their Runnable in obj and are run
        // here; plain post() runnables bypass this callback.
        this.workHandler = new Handler(handlerThread.getLooper(), message -> {
            if (message.obj instanceof Runnable) {
                ((Runnable) message.obj).run();
            }
            return true;
        });
        JL_Log.i(logTag, "init", this + "");
    }

    /**
     * 添加发送数据
     *
     * @param sendInfo 发送的数据信息
     */
    @Override
    public void addSendData(SendDataInfo<?> sendInfo) {
        workHandler.post(() -> {
            // A failed write ends this send for good: it stops waiting for a reply, drops the
            // cached command and reports error 0x3002.
            if (!sendWithRetry(sendInfo)) {
                pendingSendInfos.remove(sendInfo); //重发失败时不再等待回复
                removeCachedCommand(sendInfo.getDevice(), sendInfo.getOpCode(), sendInfo.getSn());
                notifyError(sendInfo, OTAError.buildError(0x3002));
                return;
            }
            BluetoothDevice device = sendInfo.getDevice();
            JL_Log.d(logTag, "TX", "device : " + device + ", " + sendInfo.getCommand());
            sendInfo.setSendTime(getCurrentTime());
            if (sendInfo.getBasePacket().getHasResponse() == 1) {
                commandCache.putCommandBase(device, sendInfo.getCommand());//保存发送的命令
                // TimeOutCheck resends the same object through this method, so the contains check
                // keeps one entry per send.
                if (!pendingSendInfos.contains(sendInfo)) {
                    pendingSendInfos.add(sendInfo);
                }
                // Cancelling the old timeout under the same key makes a resend restart the timer
                // instead of adding a second one.
                int messageKey = getMessageKey(sendInfo);
                workHandler.removeMessages(messageKey);
                workHandler.sendMessageDelayed(
                        workHandler.obtainMessage(messageKey, new TimeOutCheck(sendInfo)), sendInfo.getTimeoutMs());
            } else {
                // No reply is expected, so the sent command is reported as a response straight
                // away with status 0.
                sendInfo.getCommand().setStatus(0);
                notifyCommandResponse(sendInfo);
            }
        });
    }

    /**
     * 添加接收的数据
     *
     * @param recvInfo 接收的数据信息
     */
    @Override
    public void addRecvData(ReceivedDataInfo recvInfo) {
        workHandler.post(() -> {
            BluetoothDevice device = recvInfo.getDevice();
            byte[] data = recvInfo.getData();
            ArrayList<BasePacket> packets = parser.findPacketData(recvInfo.getDeviceSendMtu(), data);
            // Null or empty parse results are logged and the bytes are dropped.
            if (null == packets || packets.isEmpty()) {
                JL_Log.w(logTag, "addRecvData", "Not found Command. data : " + CHexConver.byte2HexStr(data));
                return;
            }
            for (BasePacket packet : packets) {
                // Type 1 marks a command started by the device; it matches no pending send and is
                // converted without a cached command.
                if (packet.getType() == 1) { //命令
                    CommandBase<?, ?> cmd = ParseHelper.convert2Command(packet, null);
                    handleReceivedCommand(device, cmd);
                    continue;
                }
                // Any other packet is taken as a reply and matched to a pending send by opcode,
                // sequence number and device.
                SendDataInfo<?> sendInfo = findPendingSendInfo(device, packet);
                if (null == sendInfo) { //未找到待处理的发送的数据
                    JL_Log.w(logTag, "addRecvData", "Not found cache send data. " + packet);
                    continue;
                }
                // The cached request command is passed in so the reply can be built against the
                // command that was sent.
                CommandBase<?, ?> receivedCmd = ParseHelper.convert2Command(packet, findCachedCommand(device, packet));
                if (null == receivedCmd) {
                    notifyError(sendInfo, OTAError.buildError(0x3005).setOpCode(packet.getOpCode()));
                } else {
                    handleReceivedCommand(device, receivedCmd);
                    sendInfo.setCommand(receivedCmd);
                    notifyCommandResponse(sendInfo);
                }
                // After a reply has been handled, whatever its outcome, the pending entry, its
                // timeout and its cached command are all removed, so no timeout fires for it
                // later.
                pendingSendInfos.remove(sendInfo);
                workHandler.removeMessages(getMessageKey(sendInfo));
                removeCachedCommand(device, packet.getOpCode(), packet.getOpCodeSn());
            }
        });
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        lastCommand = null;
        workHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        commandCache.release();
        parser.release();
        pendingSendInfos.clear();
        // quitSafely lets messages already due run, then stops the looper; later posts to the
        // worker handler are not processed.
        if (!handlerThread.isInterrupted()) {
            handlerThread.quitSafely();
        }
        JL_Log.i(logTag, "release", this + "");
    }

    /**
     * 发送带重传机制。
     *
     * @param sendInfo 待发送数据信息
     * @return 发送结果
     */
    private boolean sendWithRetry(SendDataInfo<?> sendInfo) {
        // Up to three writes, 10 ms apart, before the send counts as failed.
        final int maxSendCount = 3;
        byte[] data = sendInfo.getSendData();
        if (null == data || data.length == 0) {
            JL_Log.i(logTag, "sendData", "Failed to pack data.");
            return false;
        }
        int sendMtu = sendInfo.getDeviceReceiveMtu();
        // No splitting is done here: for example, a 300-byte packet with an MTU of 256 fails
        // without any write.
        if (data.length > sendMtu) {
            JL_Log.e(logTag, "sendData", CommonUtil.formatString("Data size(%d) exceeds communication mtu(%d).", data.length, sendMtu));
            return false;
        }
        boolean success = false;
        for (int i = 0; i < maxSendCount; i++) {
            success = btProxy.writeData(sendInfo.getDevice(), data);
            if (success) break;
            try {
                // This sleep blocks the worker thread, so other queued sends and received data
                // wait behind the retries.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        JL_Log.i(logTag, "sendData", success + "");
        return success;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private void removeCachedCommand(BluetoothDevice device, int opCode, int opCodeSn) {
        commandCache.removeCommandBase(device, opCode, opCodeSn);
    }

    private CommandBase<?, ?> findCachedCommand(BluetoothDevice device, BasePacket packet) {
        return null == packet ? null : commandCache.getCommand(device, packet.getOpCode(), packet.getOpCodeSn());
    }

    private SendDataInfo<?> findPendingSendInfo(BluetoothDevice device, BasePacket packet) {
        if (pendingSendInfos.isEmpty() || null == packet) return null;
        // Linear scan; the first entry whose command id, sequence number and device all match
        // wins, and entries with no command are skipped.
        for (SendDataInfo<?> info : pendingSendInfos) {
            CommandBase<?, ?> cmd = info.getCommand();
            if (cmd == null) continue;
            if (cmd.getId() == packet.getOpCode() && cmd.getOpCodeSn() == packet.getOpCodeSn() &&
                    BluetoothUtil.deviceEquals(device, info.getDevice())) {
                return info;
            }
        }
        return null;
    }

    private void runOnMainThread(Runnable runnable) {
        if (null == runnable) return;
        // Runs inline when already on the main thread; otherwise it posts to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void notifyError(final SendDataInfo<?> sendInfo, final BaseError error) {
        if (null == sendInfo) return;
        if (null == error) {
            JL_Log.d(logTag, "callError", "error is null");
            return;
        }
        // Overwrites any opcode the caller set with the send's own opcode and sequence number.
        error.setOpCode(sendInfo.getOpCode())
                .setCmdSn(sendInfo.getSn());
        CommandCallback<?> callback = sendInfo.getCallback();
        JL_Log.w(logTag, "callError", "device : " + sendInfo.getDevice() + ", " + error);
        runOnMainThread(() -> {
            if (callback != null) {
                callback.onErrCode(error);
            }
            if (listener != null) {
                listener.onRCSPError(sendInfo.getDevice(), error);
            }
        });
    }

    private int getMessageKey(SendDataInfo<?> sendInfo) {
        if (null == sendInfo) return Integer.MAX_VALUE;
        // Sequence number in the upper bits, opcode in the lower 16. For example, sn 0x05 and
        // opcode 0x21 give 0x00050021. A null send gives Integer.MAX_VALUE.
        return (sendInfo.getSn() << 16) | sendInfo.getOpCode();
    }

    private <C extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void notifyCommandResponse(final SendDataInfo<C> sendInfo) {
        if (null == sendInfo) return;
        CommandCallback<C> callback = sendInfo.getCallback();
        // Without a callback nothing is reported; the listener hears about replies only through
        // handleReceivedCommand.
        if (null == callback) return;
        runOnMainThread(() -> callback.onCommandResponse(sendInfo.getCommand()));
    }

    private void handleReceivedCommand(BluetoothDevice device, CommandBase<?, ?> command) {
        if (null == command) return;
        JL_Log.d(logTag, "RX", "device : " + device + ", " + command);
        // Only device-initiated commands are checked with equals against the previous one;
        // responses always reach the listener. The listener is called on the worker thread, not
        // the main thread.
        if (!command.isResponseCmd()) {
            if (command.equals(lastCommand)) {
                JL_Log.w(logTag, "RX", "Same as the previous command, skip this commands. opCode : "
                        + CommonUtil.formatInt(command.getId()) + ", sn : " + CommonUtil.formatInt(command.getOpCodeSn()));
                return;
            }
            lastCommand = command;
        }
        if (null != listener) listener.onReceivedCmd(device, command);
    }

    /**
     * Runs on the worker thread when a reply has not arrived within the send's timeout, and either
     * resends or gives up.
     */
    private class TimeOutCheck implements Runnable {
        private final SendDataInfo<?> sendInfo;

        public TimeOutCheck(SendDataInfo<?> sendInfo) {
            this.sendInfo = sendInfo;
            // The send time is stamped again when the check is scheduled, just after addSendData
            // stamped it.
            sendInfo.setSendTime(System.currentTimeMillis());
        }

        @Override
        public void run() {
            int opCode = sendInfo.getOpCode();
            int sn = sendInfo.getSn();
            int reSendMax = sendInfo.getReSendMax();
            int reSendCount = sendInfo.getReSendCount();
            JL_Log.w(logTag, "COMMAND TIMEOUT", CommonUtil.formatString("Waiting for reply command timeout. opCode : %s, sn : %s, reSendMax : %d,  reSendCount : %d.",
                    CommonUtil.formatInt(opCode), CommonUtil.formatInt(sn), reSendMax, reSendCount));
            // With reSendMax 2, the first timeout resends with count 1 and the second with count
            // 2, and the third reports 0x3007. That is up to reSendMax + 1 writes in all, each
            // resend queued behind other worker tasks.
            if (reSendCount < reSendMax) {
                sendInfo.setReSendCount(reSendCount + 1);
                addSendData(sendInfo);
            } else {
                pendingSendInfos.remove(sendInfo);
                removeCachedCommand(sendInfo.getDevice(), opCode, sn);
                notifyError(sendInfo, OTAError.buildError(0x3007).setOpCode(opCode));
            }
        }
    }
}
