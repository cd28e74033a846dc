/*
 * Converts between ints and two-byte big-endian unsigned values, treating each byte as 0..255; for
 * example {0x01, 0xF4} reads as 1*256 + 244 = 500.
 */
package com.cyraria.nbiot.ble2;

public class ByteConverter {
    public static int bytesToShort(byte[] bytes) {
        int i = bytes[0];
        if (i < 0)
            i += 256;
        int j = bytes[1];
        if (j < 0)
            j += 256;
        return i * 256 + j;
    }

    public static byte[] shortToBytes(int value) {
        byte[] bytes = new byte[2];
        // For 500, i = 1 and j = 244, which is folded to -12 so the cast keeps the bits, giving
        // {1, -12}.
        int i = value / 256;
        int j = value % 256;
        if (j > 127)
            j -= 256;
        if (i > 127)
            i -= 256;
        bytes[0] = (byte) i;
        bytes[1] = (byte) j;
        return bytes;
    }

    public static int combineUnsigned(int high, int low) {
        if (high < 0)
            high += 256;
        if (low < 0)
            low += 256;
        return high * 256 + low;
    }
}
