/*
 * Folds every byte together with XOR: {0x01, 0x02} gives 0x03, and an empty array gives 0.
 */
package com.cyraria.nbiot.ble2;

public class Checksum {
    // The frame checksum: all bytes XOR-ed together.
    public static byte calculate(byte[] bytes) {
        byte checksum = 0;
        for (byte value : bytes)
            checksum = (byte) (checksum ^ value);
        return checksum;
    }
}
