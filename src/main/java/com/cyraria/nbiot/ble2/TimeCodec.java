/*
 * Byte helpers for timestamps: the current Unix time in seconds as eight big-endian bytes, and
 * reading a two-byte unsigned value in either byte order.
 */
package com.cyraria.nbiot.ble2;

public class TimeCodec {
    public static int readUnsignedShort(byte[] bytes, int offset, boolean littleEndian) {
        int value = 0;
        int shift;
        for (int b = 0; b < 2; b++) {
            if (littleEndian) {
                shift = b;
            } else {
                shift = 1 - b;
            }
            // The mask strips the sign extension of the shifted byte; for example {0x34, 0x12}
            // little-endian gives 0x34 | 0x1200 = 0x1234 = 4660.
            value = value | (bytes[offset + b] << shift * 8) & (0xFF << shift * 8);
        }
        return value;
    }

    public static byte[] currentTimeBytes() {
        return toBytes(System.currentTimeMillis() / 1000L);
    }

    // Big-endian 8-byte encoding.
    public static byte[] toBytes(long value) {
        byte[] bytes = new byte[8];
        int i;
        // Fills from the last index down to 1 with an unsigned shift, then index 0 gets the top
        // byte.
        for (i = bytes.length - 1; i > 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8L;
        }
        bytes[0] = (byte) value;
        return bytes;
    }
}
