/*
 * Checks that each device-info record, used through IDataOp, parses its byte layout and writes the
 * same bytes back. parse returns the number of bytes it consumed, and 0 for null or too-short
 * input. Optional trailing bytes that are absent keep their defaults, and toData writes those
 * defaults back. The CHexConver helpers the records rely on are checked for address and number
 * conversion.
 */
package com.jieli.jl_bt_ota.model.response.device;

import static org.junit.Assert.*;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * Casting each int keeps only its low 8 bits, so literals such as 0xAA can be written without
     * a cast at every call site.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void bleInfoParsesAndWritesBack() {
        // As the assertions show, byte 0 = 1 gives isBleOnly, bytes 1 to 6 give the address in
        // order, and byte 7 = 1 gives isBLEToSppWay.
        byte[] raw = b(1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 1);
        BleInfo info = new BleInfo();
        assertEquals(8, info.parse(raw));
        assertTrue(info.isBleOnly());
        assertEquals("11:22:33:44:55:66", info.getBleAddr());
        assertTrue(info.isBLEToSppWay());
        assertArrayEquals(raw, info.toData());
    }

    @Test
    public void everyRecordRoundTrips() {
        // Each row pairs a fresh record with a frame of its full length. parse must consume the
        // whole frame, and toData must rebuild it byte for byte.
        Object[][] table = {
                {new AIPlatform(), b(0x81, 'k', 'y')},
                {new BleInfo(), b(0, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0)},
                {new ClassicBtInfo(), b(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x82, 3)},
                {new FileConfiguration(), b(5, 0, 0, 0)},
                {new FunctionConfiguration(), b(0x80, 0, 0, 1, 0x90, 0x15)},
                {new OTASettings(), b(1, 0, 0x85, 1)},
                {new OTAState(), b(1, 0, 3)},
                {new ProductInfo(), b(0x05, 0xD6, 0x80, 1, 0, 2)},
                {new ProtocolMTU(), b(2, 0x12, 1, 0)},
                {new ProtocolVersion(), b(0x21)},
                {new SystemInfo(), b(0xE4, 8, 16, 1, 20)},
                {new TransmitterInfo(), b(0x31)},
                {new Version(), b(0x12, 0x34)},
        };
        for (Object[] row : table) {
            IDataOp op = (IDataOp) row[0];
            byte[] raw = (byte[]) row[1];
            String name = op.getClass().getSimpleName();
            assertEquals(name, raw.length, op.parse(raw));
            assertArrayEquals(name, raw, op.toData());
        }
        // The casts below depend on row positions (0 AIPlatform, 9 ProtocolVersion, 10 SystemInfo,
        // 11 TransmitterInfo, 12 Version), so reordering the table breaks them.
        AIPlatform ai = (AIPlatform) table[0][0];
        assertEquals(0x81, ai.getPlatform());
        assertEquals("ky", ai.getLicense());
        assertEquals(0xE4, ((SystemInfo) table[10][0]).getQuantity());
        // The single byte 0x21 reads as the version name "2.1", one digit per nibble.
        assertEquals("2.1", ((ProtocolVersion) table[9][0]).getVersionName());
        TransmitterInfo tx = (TransmitterInfo) table[11][0];
        assertTrue(tx.isEmitterSupport());
        assertEquals(3, tx.getEmitterStatus());
        Version v = (Version) table[12][0];
        // The bytes 0x12 and 0x34 form the big-endian code 0x1234, and each of its four nibbles
        // becomes one part of the name.
        assertEquals(0x1234, v.getVersionCode());
        assertEquals("1.2.3.4", v.getVersionName());
    }

    @Test
    public void shortOrNullInputReturnsZero() {
        IDataOp[] ops = {new AIPlatform(), new BleInfo(), new ClassicBtInfo(),
                new FileConfiguration(), new FunctionConfiguration(), new OTASettings(),
                new OTAState(), new ProductInfo(), new ProtocolMTU(), new ProtocolVersion(),
                new SystemInfo(), new TransmitterInfo(), new Version()};
        // Each entry is the minimum length for the record at the same index in ops. A buffer one
        // byte shorter must give 0, so for AIPlatform an empty array is used.
        int[] minLength = {1, 7, 8, 4, 5, 1, 1, 4, 2, 1, 3, 1, 2};
        for (int i = 0; i < ops.length; i++) {
            String name = ops[i].getClass().getSimpleName();
            assertEquals(name, 0, ops[i].parse(null));
            assertEquals(name, 0, ops[i].parse(new byte[minLength[i] - 1]));
        }
        // The failed parses leave ProtocolMTU at its default send MTU of 530.
        assertEquals(530, ((ProtocolMTU) ops[8]).getSendMtu());
    }

    @Test
    public void missingOptionalBytesKeepDefaults() {
        FunctionConfiguration fc = new FunctionConfiguration();
        // Only five bytes are given, so the sixth stays at its default and toData writes it out as
        // 0x0E.
        assertEquals(5, fc.parse(b(0, 0, 0, 3, 2)));
        assertTrue(fc.isSupportUsb() && fc.isSupportSd0() && fc.isSupportSd1());
        assertFalse(fc.isSupportOfflineShow() || fc.isHideNetRadio());
        assertArrayEquals(b(0, 0, 0, 3, 2, 0x0E), fc.toData());

        ProductInfo pi = new ProductInfo();
        // With four bytes the vendor id is not read and keeps its default, 0x05D6.
        assertEquals(4, pi.parse(b(0, 1, 0, 2)));
        assertEquals(0x05D6, pi.getVid());

        BleInfo ble = new BleInfo();
        assertEquals(7, ble.parse(b(1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)));
        assertFalse(ble.isBLEToSppWay());

        SystemInfo si = new SystemInfo();
        // The two missing bytes are written back as their defaults, 0 and 30.
        assertEquals(3, si.parse(b(50, 8, 16)));
        assertArrayEquals(b(50, 8, 16, 0, 30), si.toData());

        ProtocolMTU mtu = new ProtocolMTU();
        // With only the first MTU value given, toData repeats it (0x00F4) for the second value.
        assertEquals(2, mtu.parse(b(0, 0xF4)));
        assertArrayEquals(b(0, 0xF4, 0, 0xF4), mtu.toData());

        OTASettings os = new OTASettings();
        // The three missing bytes are written back as zeros.
        assertEquals(1, os.parse(b(1)));
        assertArrayEquals(b(1, 0, 0, 0), os.toData());

        OTAState st = new OTAState();
        assertEquals(1, st.parse(b(1)));
        assertArrayEquals(b(1, 0, 0), st.toData());

        AIPlatform ai = new AIPlatform();
        assertEquals(1, ai.parse(b(2)));
        assertArrayEquals(b(2), ai.toData());
    }

    @Test
    public void addressConversionsRejectBadInput() {
        // Six bytes become upper-case hex pairs joined by colons. Any other length, or null, gives
        // null.
        assertEquals("0A:BB:CC:DD:EE:FF",
                CHexConver.hexDataCovetToAddress(b(0x0A, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF)));
        assertNull(CHexConver.hexDataCovetToAddress(new byte[5]));
        assertNull(CHexConver.hexDataCovetToAddress(null));
        // The address must be upper-case hex in six colon-separated pairs. Each bad form gives an
        // empty array rather than null.
        for (String bad : new String[]{null, "aa:bb:cc:dd:ee:ff", "AA-BB-CC-DD-EE-FF",
                "AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:FG"}) {
            assertFalse(bad, CHexConver.checkBluetoothAddress(bad));
            assertEquals(0, CHexConver.addressCovertToByteArray(bad).length);
        }
        // After an invalid address is set, toData returns an empty array.
        assertEquals(0, new BleInfo().setBleAddr("bad").toData().length);
        assertEquals(0, new ClassicBtInfo().setEdrAddr("bad").toData().length);
    }

    @Test
    public void numberConversionsAreUnsignedAndBigEndian() {
        assertEquals(255, CHexConver.byteToInt((byte) 0xFF));
        // Only the low 16 bits are kept, big-endian: 0x51234 gives 0x12 0x34.
        assertArrayEquals(b(0x12, 0x34), CHexConver.int2byte2(0x51234));
        // The sign bit survives as a leading 0x80 byte.
        assertArrayEquals(b(0x80, 1, 2, 3), CHexConver.intToBigBytes(0x80010203));
        // Bit indices count from the least significant bit, so bit 7 is the top bit of the byte.
        assertTrue(CHexConver.checkBitValue((byte) 0x80, 7));
        assertFalse(CHexConver.checkBitValue((byte) 0x7F, 7));
        assertEquals((byte) 0x7F, CHexConver.setBitValue((byte) 0xFF, 7, false));
        assertEquals((byte) 0x84, CHexConver.setBitValue((byte) 0x80, 2, true));
    }
}
