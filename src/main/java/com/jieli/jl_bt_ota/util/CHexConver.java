/*
 * Static conversions between bytes, ints, hex text and colon-separated Bluetooth addresses.
 * Multi-byte ints are written high byte first, and hex is upper case with Locale.ENGLISH so the
 * digits never depend on the device locale.
 */
package com.jieli.jl_bt_ota.util;

import java.util.Locale;

/**
 * 十六进制与字节转换工具类
 */
public class CHexConver {

    public static String byte2HexStr(byte[] data) {
        // A null array gives an empty string, not null; otherwise two digits per byte, e.g. {0x0A,
        // (byte) 0xFF} gives "0AFF".
        if (data == null) return "";
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static int byteToInt(byte b) {
        // The mask reads the byte as unsigned, so (byte) 0xFF gives 255 instead of -1.
        return b & 0xFF;
    }

    public static byte intToByte(int value) {
        // Keeps only the low 8 bits, e.g. 300 (0x12C) becomes 0x2C.
        return (byte) value;
    }

    /**
     * 整数转2字节, 高位在前
     */
    public static byte[] int2byte2(int value) {
        // Bits above 16 are dropped, e.g. 0x12345 gives {0x23, 0x45}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 整数转4字节, 高位在前
     */
    public static byte[] intToBigBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static boolean checkBitValue(byte value, int bit) {
        // Bit 0 is the lowest; e.g. value 0x05 reports bits 0 and 2 as set.
        return ((value >> bit) & 0x01) == 1;
    }

    public static byte setBitValue(byte value, int bit, boolean isSet) {
        // Returns a new byte and leaves the argument unchanged, so the caller must store the
        // result.
        return (byte) (isSet ? value | (1 << bit) : value & ~(1 << bit));
    }

    /**
     * 6字节数据转蓝牙地址, 例如 AA:BB:CC:DD:EE:FF
     */
    public static String hexDataCovetToAddress(byte[] data) {
        // Null or any length other than six gives null.
        if (data == null || data.length != 6) return null;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) builder.append(':');
            builder.append(String.format(Locale.ENGLISH, "%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] addressCovertToByteArray(String address) {
        // Invalid input gives an empty array, not null, so callers must check the length;
        // lower-case hex fails this check.
        if (!checkBluetoothAddress(address)) return new byte[0];
        String[] parts = address.split(":");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // parseInt yields up to 255 and the cast stores it as a signed byte, e.g. "FF" becomes
            // -1.
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    public static boolean checkBluetoothAddress(String address) {
        // Only six colon-separated pairs of upper-case hex pass, so "aa:bb:cc:dd:ee:ff" is
        // rejected.
        return address != null && address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}");
    }
}
