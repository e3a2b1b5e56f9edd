/*
 * UUID helpers for reading the 16-bit part of Bluetooth base UUIDs and for null-aware equality.
 */
package com.jieli.jl_bt_ota.util;

import java.util.Objects;
import java.util.UUID;

/**
 * UUID工具类
 */
public class UuidUtil {

    /**
     * 读取16位短UUID文本, 例如 0000ae01-0000-1000-8000-00805f9b34fb 得到 ae01
     */
    public static String read16BitUUID(UUID uuid) {
        if (uuid == null) return null;
        // Takes characters 4 to 7 of the lower-case text for any UUID, so the result is the 16-bit
        // value only for UUIDs in the Bluetooth base form.
        return uuid.toString().substring(4, 8);
    }

    public static boolean equalUUID(UUID uuid1, UUID uuid2) {
        // Gives false when the first UUID is null, even if both are null, unlike Objects.equals
        // alone.
        return uuid1 != null && Objects.equals(uuid1, uuid2);
    }
}
