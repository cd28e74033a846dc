package com.cyraria.nbiot.ble2;

public class Checksum {
    // The frame checksum: all bytes XOR-ed together.
    public static byte calculate(byte[] paramArrayOfbyte) {
        byte b = 0;
        for (byte value : paramArrayOfbyte)
            b = (byte) (b ^ value);
        return b;
    }
}
