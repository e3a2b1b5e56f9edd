/*
 * Drives RcspDataHandler with a fake link that records each written frame and can refuse writes.
 * Device bytes are fed in through addRecvData, and the test waits for results on the command
 * callbacks and events on the handler listener. It covers frame layout, replies matched by
 * sequence number, replies split across reads, resends and timeouts, refused writes, the
 * receive-MTU limit and device commands that repeat.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.interfaces.command.OnDataHandlerListener;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RcspDataHandlerTest {
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * volatile because the handler reads this flag on its own thread while the test changes it.
     */
    private volatile boolean writeOk = true;
    private final RcspDataHandler handler = new RcspDataHandler(new IBtProxy() {
        public boolean writeData(BluetoothDevice d, byte[] data) {
            writes.add(data);
            return writeOk;
        }

        public void registerBtListener(OnBtListener l) {}

        public void unregisterBtListener(OnBtListener l) {}
    }, new OnDataHandlerListener() {
        public void onReceivedCmd(BluetoothDevice d, CommandBase c) {
            events.add(c);
        }

        public void onRCSPError(BluetoothDevice d, BaseError e) {
            events.add(e);
        }
    });

    /**
     * Releasing the handler stops its work between tests.
     */
    @After
    public void tearDown() {
        handler.release();
    }

    /**
     * Builds opcode 0x05 with parameters {1, 2}. Replies and errors for this command are added to
     * results.
     */
    private SendDataInfo send(int sn, boolean needReply, int timeoutMs) {
        CommandBase cmd = new CommandBase<>(0x05, new BaseParameter(new byte[]{1, 2}), needReply).setOpCodeSn(sn);
        return new SendDataInfo(device, 1, cmd, timeoutMs, new CommandCallback<CommandBase>() {
            public void onCommandResponse(CommandBase c) {
                results.add(c);
            }

            public void onErrCode(BaseError e) {
                results.add(e);
            }
        });
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) values[i];
        return data;
    }

    private void recv(int... values) {
        handler.addRecvData(new ReceivedDataInfo(device, bytes(values)));
    }

    /**
     * Polls for at most 5 real seconds. Each round advances the shadow clock 5 ms and runs the
     * main looper's queued tasks, so clock-based timeouts and posted callbacks can fire.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CommandBase cmd(int i) {
        return (CommandBase) events.get(i);
    }

    private static int code(Object error) {
        return ((BaseError) error).getCode();
    }

    @Test
    public void commandGetsItsReplyInTwoPiecesAndUnmatchedReplyIsDropped() throws Exception {
        handler.addSendData(send(0x12, true, 60000));
        await(() -> writes.size() == 1);
        // The frame is header FE DC BA, then flags 0xC0 (command, reply wanted), opcode 05, length
        // 00 03 (sequence number plus two parameter bytes), sequence number 0x12, parameters 1 2,
        // and end byte EF.
        assertArrayEquals(bytes(0xFE, 0xDC, 0xBA, 0xC0, 0x05, 0x00, 0x03, 0x12, 1, 2, 0xEF), writes.get(0));
        // This reply carries status 00, sequence number 0x13 and one byte. No pending command has
        // that sequence number, so it produces neither a result nor an event.
        recv(0xFE, 0xDC, 0xBA, 0x00, 0x05, 0x00, 0x03, 0x00, 0x13, 0x77, 0xEF); // sn 0x13: no such command
        // The reply is split so the length field itself is cut: 00 here, then 04, covering status
        // 2, sequence number 0x12, AA and BB.
        recv(0xFE, 0xDC, 0xBA, 0x00, 0x05, 0x00);
        recv(0x04, 0x02, 0x12, 0xAA, 0xBB, 0xEF);
        await(() -> results.size() == 1 && events.size() == 1);
        CommandBase reply = (CommandBase) results.get(0);
        assertEquals(2, reply.getStatus());
        assertArrayEquals(bytes(0xAA, 0xBB), reply.getResponse().getRawData());
        // The same reply object goes to both the command callback and the listener.
        assertSame(reply, cmd(0));
    }

    @Test
    public void commandWithoutReplyIsAnsweredAtOnce() throws Exception {
        // A command that wants no reply gets a result with status 0 as soon as it is written.
        handler.addSendData(send(1, false, 60000));
        await(() -> results.size() == 1);
        assertEquals(0, ((CommandBase) results.get(0)).getStatus());
        assertEquals(1, writes.size());
    }

    @Test
    public void noReplyIsSentAgainUpToReSendMaxThenTimesOut() throws Exception {
        // With a 50 ms timeout and a resend maximum of 2, the frame is written three times. It
        // then fails with 0x3007, carrying its sequence number, on both the callback and the
        // listener.
        handler.addSendData(send(7, true, 50).setReSendMax(2));
        await(() -> results.size() == 1 && events.size() == 1);
        assertEquals(0x3007, code(results.get(0)));
        assertEquals(0x3007, code(events.get(0)));
        assertEquals(7, ((BaseError) results.get(0)).getCmdSn());
        assertEquals(3, writes.size());
        assertArrayEquals(writes.get(0), writes.get(2));
    }

    @Test
    public void refusedWriteFails() throws Exception {
        // A write that returns false ends the command with 0x3002.
        writeOk = false;
        handler.addSendData(send(1, true, 60000));
        await(() -> results.size() == 1 && events.size() == 1);
        assertEquals(0x3002, code(results.get(0)));
        assertEquals(0x3002, code(events.get(0)));
    }

    @Test
    public void refusedResendEndsTheCommand() throws Exception {
        // The first resend is refused, which ends the command with 0x3002. The late reply for
        // sequence number 2 then matches nothing, and the next command is still handled.
        handler.addSendData(send(2, true, 50).setReSendMax(1));
        await(() -> writes.size() == 1);
        writeOk = false;
        await(() -> results.size() == 1);
        writeOk = true;
        recv(0xFE, 0xDC, 0xBA, 0x00, 0x05, 0x00, 0x02, 0x00, 0x02, 0xEF); // a late reply
        handler.addSendData(send(3, false, 60000)); // handled after it
        await(() -> results.size() >= 2);
        assertEquals(0x3002, code(results.get(0)));
        assertEquals(3, ((CommandBase) results.get(1)).getOpCodeSn());
    }

    @Test
    public void frameLongerThanReceiveMtuIsNotSent() throws Exception {
        // This frame is 11 bytes long. A receive MTU of 10 fails it with 0x3002 without writing,
        // while 11 lets it through, so the only write carries sequence number 2 at index 7.
        handler.addSendData(send(1, false, 60000).setDeviceReceiveMtu(10));
        handler.addSendData(send(2, false, 60000).setDeviceReceiveMtu(11));
        await(() -> results.size() == 2);
        assertEquals(0x3002, code(results.get(0)));
        assertEquals(1, writes.size());
        assertEquals(2, writes.get(0)[7]);
    }

    @Test
    public void deviceCommandComesThroughAndItsRepeatIsSkipped() throws Exception {
        // A device command has flags 0xC0 and no status byte: its length 3 covers sequence number
        // 5 plus AA BB. The identical second frame is skipped, while sequence number 6, which has
        // no parameters, comes through.
        recv(0xFE, 0xDC, 0xBA, 0xC0, 0x07, 0x00, 0x03, 0x05, 0xAA, 0xBB, 0xEF);
        recv(0xFE, 0xDC, 0xBA, 0xC0, 0x07, 0x00, 0x03, 0x05, 0xAA, 0xBB, 0xEF);
        recv(0xFE, 0xDC, 0xBA, 0xC0, 0x07, 0x00, 0x01, 0x06, 0xEF);
        await(() -> events.size() == 2);
        CommandBase cmd = cmd(0);
        assertEquals(0x07, cmd.getId());
        assertEquals(0x05, cmd.getOpCodeSn());
        assertArrayEquals(bytes(0xAA, 0xBB), cmd.getParam().getParamData());
        assertEquals(0x06, cmd(1).getOpCodeSn());
    }
}
