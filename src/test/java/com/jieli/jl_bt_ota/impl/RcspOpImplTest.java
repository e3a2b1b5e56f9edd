/*
 * Robolectric tests of RcspOpImpl that reach it only through an IBtProxy and an OnRcspCallback.
 * The proxy records each outgoing write as "address HEX" text and keeps the registered
 * OnBtListener, and the tests push connection changes and incoming bytes into that listener. Auth
 * answers are built from the recorded challenge with AuthCipher, and the main looper clock is
 * advanced to run past auth timeouts. Callback output is gathered in events (init and error) and
 * commands (device-started commands), which the tests compare as exact ordered lists.
 */
package com.jieli.jl_bt_ota.impl;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.tool.ParseHelper;
import com.jieli.jl_bt_ota.tool.auth.AuthCipher;
import com.jieli.jl_bt_ota.tool.callback.CmdBooleanCallback;
import com.jieli.jl_bt_ota.util.CHexConver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RcspOpImplTest {
    /**
     * Two device addresses; each entry in written begins with its device's address, and lastTo
     * relies on that prefix.
     */
    private static final String A = "11:22:33:44:55:66", B = "AA:BB:CC:DD:EE:FF";
    private final BluetoothDevice devA = ShadowBluetoothDevice.newInstance(A);
    private final BluetoothDevice devB = ShadowBluetoothDevice.newInstance(B);
    /**
     * CopyOnWriteArrayList lets connect and recv iterate the listeners even if a callback adds or
     * removes one during the loop.
     */
    private final List<OnBtListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> written = new CopyOnWriteArrayList<>(); // "address hex"
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private RcspOpImpl op;

    @Before
    public void setUp() {
        op = new RcspOpImpl(new IBtProxy() {
            public boolean writeData(BluetoothDevice d, byte[] data) {
                // CopyOnWriteArrayList.add always returns true, so every write reports success to
                // RcspOpImpl.
                return written.add(d.getAddress() + " " + CHexConver.byte2HexStr(data));
            }

            public void registerBtListener(OnBtListener l) { listeners.add(l); }

            public void unregisterBtListener(OnBtListener l) { listeners.remove(l); }
        }, new OnRcspCallback() {
            public void onRcspInit(BluetoothDevice d, boolean ok) { events.add(d.getAddress() + " init " + ok); }

            public void onRcspCommand(BluetoothDevice d, CommandBase c) {
                // Replies are filtered out, so commands holds only commands the device starts,
                // stored as address plus decimal id, e.g. opcode 0x20 becomes "... 32".
                if (!c.isResponseCmd()) commands.add(d.getAddress() + " " + c.getId());
            }

            public void onRcspError(BluetoothDevice d, BaseError e) {
                events.add(d.getAddress() + " error " + e.getCode() + "/" + e.getSubCode());
            }
        });
    }

    @After
    public void tearDown() {
        op.release();
    }

    @Test
    public void connectionAuthenticatesDeviceWithRightAnswer() {
        // Building RcspOpImpl alone registers exactly one listener with the proxy.
        assertEquals(1, listeners.size());
        assertTrue(listeners.get(0) instanceof RcspOpImpl$2);
        connect(devA, STATE_CONNECTED);
        // On connection the device is sent a challenge: a 00 byte and then 16 bytes, 34 hex digits
        // in all.
        assertTrue(lastTo(devA).matches("00[0-9A-F]{32}"));
        recv(devA, answerTo(devA));
        assertTrue(op.deviceManager.isAuthDevice(devA));
        // Six seconds of looper time make sure nothing follows the success, such as a timeout
        // error or a second init result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(A + " init true"), events);
        assertEquals(1, ShadowLog.getLogsForTag("RcspOpImpl").stream()
                .filter(l -> l.msg.contains("onInitResult")).count());
    }

    @Test
    public void authenticatedSessionSendsCommandsAndDeliversDeviceData() throws Exception {
        // auth writes the challenge first, so the two commands below become written[1] and
        // written[2].
        auth(devA);
        List<Boolean> results = new CopyOnWriteArrayList<>();
        IActionCallback<Boolean> cb = new IActionCallback<Boolean>() {
            public void onSuccess(Boolean ok) { results.add(ok); }

            public void onError(BaseError e) { results.add(false); }
        };
        for (int i = 0; i < 2; i++) {
            CommandBase<?, ?> cmd = new CommandBase<>(0x10 + i, new BaseParameter(new byte[]{5}), true);
            op.sendRcspCommand(devA, cmd, 3000, new CmdBooleanCallback("cmd", cb));
        }
        // One challenge plus two commands.
        await(() -> written.size() == 3);
        assertEquals(A + " FEDCBAC010000200" + "05EF", written.get(1));
        assertEquals(A + " FEDCBAC011000201" + "05EF", written.get(2));
        // Type 0 frames with opcodes 0x10 and 0x11 and sequence numbers 0 and 1 are expected to
        // settle the two callbacks; the type 1 frame with opcode 0x20 is expected to reach
        // onRcspCommand as a new command.
        recv(devA, frame(0, 0x10, 0));
        recv(devA, frame(0, 0x11, 1));
        recv(devA, frame(1, 0x20, 7));
        // The results come through callbacks, so await repeats the check while it idles the looper
        // instead of asserting at once.
        await(() -> results.size() == 2 && commands.size() == 1);
        assertEquals(List.of(true, true), results);
        assertEquals(List.of(A + " 32"), commands);
    }

    @Test
    public void disconnectDropsStateAndReconnectAuthenticatesAfresh() {
        connect(devA, STATE_CONNECTED);
        // A disconnect before any answer must cancel the pending auth, so six seconds later no
        // error and no init result have been reported.
        connect(devA, STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(events.isEmpty());
        auth(devA);
        String challenge = lastTo(devA);
        // A disconnect after auth clears the authenticated flag.
        connect(devA, STATE_DISCONNECTED);
        assertFalse(op.deviceManager.isAuthDevice(devA));
        connect(devA, STATE_CONNECTED);
        // A reconnect sends a fresh challenge, so an answer to the old one would not fit; answerTo
        // always reads the newest.
        assertNotEquals(challenge, lastTo(devA));
        recv(devA, answerTo(devA));
        // Each successful authentication reports its own init true.
        assertEquals(List.of(A + " init true", A + " init true"), events);
        assertTrue(op.deviceManager.isAuthDevice(devA));
    }

    @Test
    public void releaseUnregistersListenerAndStopsWork() throws Exception {
        connect(devA, STATE_CONNECTED);
        op.release();
        assertTrue(listeners.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        op.sendRcspCommand(devA, new CommandBase<>(0x10, null, false), 1000, null);
        // A real-time pause, so any write made outside the main looper would have time to show up
        // before the count.
        Thread.sleep(300);
        // Only the challenge written before release remains, and the six seconds of looper time
        // bring no timeout report.
        assertEquals(1, written.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void wrongOrMissingAnswerFailsAuth() {
        connect(devA, STATE_CONNECTED);
        byte[] wrong = answerTo(devA);
        // Flips the lowest bit of the last cipher byte, so the answer no longer matches.
        wrong[16] ^= 1;
        recv(devA, wrong);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        connect(devA, STATE_CONNECTED);
        // The answer is computed in time but delivered after six seconds, so auth has already
        // failed by timeout and the late bytes must add no event.
        byte[] late = answerTo(devA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        recv(devA, late);
        // Each failure gives an error with code 20481 and its own sub code, followed by init
        // false.
        assertEquals(List.of(A + " error 20481/" + RcspAuth.ERR_AUTH_DATA_MISMATCH, A + " init false",
                A + " error 20481/" + RcspAuth.ERR_AUTH_TIMEOUT, A + " init false"), events);
        assertFalse(op.deviceManager.isAuthDevice(devA));
    }

    @Test
    public void authFailureA011CountsAsSuccess() {
        // Calls the auth callback directly with failure code 0xA011, which the test expects
        // RcspOpImpl to count as a pass.
        new RcspOpImpl$1(op).onAuthFailed(devA, 0xA011, "treated as passed");
        assertTrue(op.deviceManager.isAuthDevice(devA));
        assertEquals(List.of(A + " init true"), events);
    }

    @Test
    public void twoDevicesKeepSeparateStates() throws Exception {
        connect(devA, STATE_CONNECTED);
        connect(devB, STATE_CONNECTED);
        // devB gets an answer computed from devA's challenge and fails while devA passes, which
        // shows that challenges are kept per device.
        recv(devB, answerTo(devA));
        recv(devA, answerTo(devA));
        connect(devB, STATE_DISCONNECTED);
        assertEquals(List.of(B + " error 20481/" + RcspAuth.ERR_AUTH_DATA_MISMATCH, B + " init false",
                A + " init true"), events);
        // The frame from the disconnected devB must be ignored; only devA's opcode 0x20 ends up in
        // commands.
        recv(devB, frame(1, 0x21, 0));
        recv(devA, frame(1, 0x20, 0));
        await(() -> !commands.isEmpty());
        assertEquals(List.of(A + " 32"), commands);
    }

    private void auth(BluetoothDevice d) {
        connect(d, STATE_CONNECTED);
        recv(d, answerTo(d));
    }

    private void connect(BluetoothDevice d, int state) {
        for (OnBtListener l : listeners) l.onConnection(d, state);
    }

    private void recv(BluetoothDevice d, byte[] data) {
        for (OnBtListener l : listeners) l.onReceivedData(d, data);
    }

    private String lastTo(BluetoothDevice d) {
        String last = null;
        // substring(18) skips the 17-character address and the space, leaving only the hex; the
        // result is null if the device got no write.
        for (String w : written) if (w.startsWith(d.getAddress())) last = w.substring(18);
        return last;
    }

    private byte[] answerTo(BluetoothDevice d) {
        String hex = lastTo(d);
        byte[] challenge = new byte[16];
        // Hex digits 2 to 33 hold the 16 challenge bytes that follow the leading 00.
        for (int i = 0; i < 16; i++) challenge[i] = (byte) Integer.parseInt(hex.substring(2 + 2 * i, 4 + 2 * i), 16);
        byte[] answer = new byte[17];
        // The reply the test sends is byte 0x01 followed by the 16-byte AuthCipher result.
        answer[0] = 0x01;
        System.arraycopy(AuthCipher.encrypt(challenge), 0, answer, 1, 16);
        return answer;
    }

    private static byte[] frame(int type, int opCode, int sn) {
        // Encodes a packet with ParseHelper's framing, status 0 and empty parameters, so it can be
        // fed to recv as incoming bytes.
        return ParseHelper.packSendBasePacket(new BasePacket().setType(type).setOpCode(opCode)
                .setOpCodeSn(sn).setStatus(0).setParamData(new byte[0]));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5 s, idling the main looper and sleeping 5 ms between checks, and fails
        // the test once the deadline passes.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
