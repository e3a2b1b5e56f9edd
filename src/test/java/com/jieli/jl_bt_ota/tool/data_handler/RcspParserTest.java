/*
 * Checks the RCSP frame format both ways. ParseHelper packs packets into frames, and RcspParser
 * finds packets in incoming bytes, keeping partial data between calls. As the packed frames show,
 * the flags byte has bit 7 set for a command and bit 6 set for reply-wanted, and the two-byte
 * big-endian length counts the bytes between it and the end byte EF.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import static org.junit.Assert.*;

import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.tool.ParseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RcspParserTest {
    /**
     * A command frame: flags 0xC0, opcode 05, length 3, sequence number 0x12, parameters 01 02.
     */
    private static final byte[] CMD = bytes(0xFE, 0xDC, 0xBA, 0xC0, 0x05, 0x00, 0x03, 0x12, 0x01, 0x02, 0xEF);
    /**
     * A response frame: flags 0x00, opcode 06, length 3, status 02, sequence number 0x13,
     * parameter AA.
     */
    private static final byte[] RESP = bytes(0xFE, 0xDC, 0xBA, 0x00, 0x06, 0x00, 0x03, 0x02, 0x13, 0xAA, 0xEF);
    private final RcspParser parser = new RcspParser();

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) values[i];
        return data;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] data = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, data, a.length, b.length);
        return data;
    }

    private static void assertPacket(BasePacket p, int type, int hasResponse, int opCode, int sn, int status, byte[] param) {
        assertEquals(type, p.getType());
        assertEquals(hasResponse, p.getHasResponse());
        assertEquals(opCode, p.getOpCode());
        assertEquals(sn, p.getOpCodeSn());
        assertEquals(status, p.getStatus());
        assertArrayEquals(param, p.getParamData());
    }

    @Test
    public void packsCommandAndResponseFrames() {
        assertArrayEquals(CMD, ParseHelper.packSendBasePacket(new BasePacket().setType(1).setHasResponse(1)
                .setOpCode(0x05).setOpCodeSn(0x12).setParamData(bytes(1, 2))));
        assertArrayEquals(RESP, ParseHelper.packSendBasePacket(new BasePacket().setType(0).setHasResponse(0)
                .setOpCode(0x06).setStatus(0x02).setOpCodeSn(0x13).setParamData(bytes(0xAA))));
        // A command that wants no reply has flags 0x80, and with no parameters its length is 1,
        // for the sequence number alone.
        assertArrayEquals(bytes(0xFE, 0xDC, 0xBA, 0x80, 0x07, 0x00, 0x01, 0x09, 0xEF),
                ParseHelper.packSendBasePacket(new BasePacket().setType(1).setOpCode(0x07).setOpCodeSn(0x09)));
    }

    @Test
    public void findsTwoFramesInOneCall() {
        // The first argument is the largest frame length accepted.
        List<BasePacket> packets = parser.findPacketData(530, concat(CMD, RESP));
        assertEquals(2, packets.size());
        assertPacket(packets.get(0), 1, 1, 0x05, 0x12, 0, bytes(1, 2));
        assertPacket(packets.get(1), 0, 0, 0x06, 0x13, 0x02, bytes(0xAA));
    }

    @Test
    public void skipsBytesBeforeHeaderAndWaitsForRestOfSplitFrame() {
        // Bytes before the header are dropped, and the partial header FE DC is kept. The next
        // call, which starts at BA, completes the frame.
        assertTrue(parser.findPacketData(530, bytes(0x00, 0xEF, 0xFE, 0xDC)).isEmpty());
        List<BasePacket> packets = parser.findPacketData(530, Arrays.copyOfRange(CMD, 2, CMD.length));
        assertEquals(1, packets.size());
        assertPacket(packets.get(0), 1, 1, 0x05, 0x12, 0, bytes(1, 2));
    }

    @Test
    public void dropsFrameWithWrongEndOrOverLimitAndSearchesOnAfterItsHeader() {
        // declared body of 5 bytes ends inside the next frame, on a byte that is not EF
        List<BasePacket> packets = parser.findPacketData(530, concat(bytes(0xFE, 0xDC, 0xBA, 0x80, 0x01, 0x00, 0x05, 0x01), RESP));
        // The frame with the wrong end byte is discarded. The search resumes after its header and
        // finds RESP.
        assertEquals(1, packets.size());
        assertEquals(0x13, packets.get(0).getOpCodeSn());
        // declared length 256 over the limit; the next frame is exactly at the limit
        packets = parser.findPacketData(RESP.length, concat(bytes(0xFE, 0xDC, 0xBA, 0x80, 0x01, 0x01, 0x00), RESP));
        // RESP is exactly as long as the limit, so it is still accepted.
        assertEquals(1, packets.size());
        assertEquals(0x13, packets.get(0).getOpCodeSn());
    }
}
