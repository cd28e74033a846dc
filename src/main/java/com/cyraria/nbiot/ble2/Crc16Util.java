/*
 * Computes a 16-bit CRC over part of an array, so a caller can cover a slice of a frame; a length
 * of 0 returns 0xFF, 0xFF.
 */
package com.cyraria.nbiot.ble2;

public class Crc16Util {
    // CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR)
    // over len bytes from offset, returned as two bytes, high byte first.
    public static byte[] compute(byte[] data, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
