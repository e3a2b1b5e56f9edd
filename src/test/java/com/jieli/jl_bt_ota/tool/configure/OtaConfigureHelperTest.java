/*
 * Checks that OtaConfigureHelper stores a device address under a key made from four numbers and
 * reads it back only under that same key. Removing by the first two numbers clears every key that
 * shares them. A null or malformed address is not stored and leaves the existing value in place.
 */
package com.jieli.jl_bt_ota.tool.configure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaConfigureHelperTest {
    private static final String ADDR = "11:22:33:44:55:66";

    private OtaConfigureHelper helper() {
        return new OtaConfigureHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedAddressIsReadBackUnderItsOwnKey() {
        // The address is saved by one instance and read by a new one, so it must be kept in the
        // application's storage and not only in memory.
        helper().saveAddress(1, 2, 0, 1, ADDR);
        OtaConfigureHelper h = helper();
        assertEquals(ADDR, h.getAddress(1, 2, 0, 1));
        assertEquals("", h.getAddress(1, 2, 0, 0));
        assertEquals("", h.getAddress(1, 2, 1, 1));
        assertEquals("", h.getAddress(1, 3, 0, 1));
        assertEquals("", h.getAddress(2, 2, 0, 1));
    }

    @Test
    public void removeClearsNamedKeysOnly() {
        OtaConfigureHelper h = helper();
        h.saveAddress(1, 2, 0, 0, ADDR);
        h.saveAddress(1, 2, 0, 1, ADDR);
        h.saveAddress(1, 2, 1, 0, ADDR);
        h.saveAddress(1, 3, 0, 0, ADDR);
        // All three entries under (1, 2) are cleared, whatever their last two numbers, while the
        // entry under (1, 3) stays.
        h.removeAddress(1, 2);
        assertEquals("", h.getAddress(1, 2, 0, 0));
        assertEquals("", h.getAddress(1, 2, 0, 1));
        assertEquals("", h.getAddress(1, 2, 1, 0));
        assertEquals(ADDR, h.getAddress(1, 3, 0, 0));
    }

    @Test
    public void invalidAddressIsNotStored() {
        OtaConfigureHelper h = helper();
        h.saveAddress(1, 2, 0, 0, "not an address");
        h.saveAddress(1, 2, 0, 0, null);
        assertEquals("", h.getAddress(1, 2, 0, 0));
        h.saveAddress(1, 2, 0, 0, ADDR);
        // A five-group address is rejected, and the earlier valid value stays.
        h.saveAddress(1, 2, 0, 0, "11:22:33:44:55");
        assertEquals(ADDR, h.getAddress(1, 2, 0, 0));
    }
}
