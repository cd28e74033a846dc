/*
 * Reverses FrameEncoder's scrambling: byte 3 minus 50 recovers the random mask, which then
 * XOR-unmasks the key, the command and the data bytes whose count is in byte 2. extractPayload
 * overwrites the caller's array, while unscrambleFrame writes into a copy and sets a fresh
 * trailing checksum.
 */
package com.cyraria.nbiot.ble2;

public class FrameDecoder {
    // Unscrambles the frame in place and returns the command byte followed by the data.
    public static byte[] extractPayload(byte[] data) {
        if (data == null || data.length <= 5)
            return null;
        int len = data[2] & 0xFF;
        // Requires at least len + 6 bytes, the six header bytes plus the data.
        if (data.length < len + 6)
            return null;
        // Must run before the XORs below, because they read data[3] expecting the recovered mask
        // rather than the mask + 50.
        data[3] = (byte) (data[3] - 50);
        data[4] = (byte) (data[4] ^ data[3]);
        data[5] = (byte) (data[5] ^ data[3]);
        for (int i = 0; i < len; i++)
            data[i + 6] = (byte) (data[i + 6] ^ data[3]);
        byte[] result = new byte[len + 1];
        // Starting at index 5 gives the command at result[0] followed by the len data bytes; the
        // key at index 4 is left out.
        System.arraycopy(data, 5, result, 0, result.length);
        return result;
    }

    public static byte[] unscrambleFrame(byte[] data) {
        if (data == null || data.length <= 5)
            return null;
        byte[] newData = new byte[data.length];
        newData[0] = data[0];
        newData[1] = data[1];
        newData[2] = (byte) (data[2] & 0xFF);
        int len = data[2] & 0xFF;
        if (data.length < len + 6)
            return null;
        newData[3] = (byte) (data[3] - 50);
        newData[4] = (byte) (data[4] ^ newData[3]);
        newData[5] = (byte) (data[5] ^ newData[3]);
        for (int i = 0; i < len; i++)
            newData[i + 6] = (byte) (data[i + 6] ^ newData[3]);
        byte[] body = new byte[data.length - 1];
        System.arraycopy(data, 0, body, 0, body.length);
        // Computed from the received bytes except the last, and written as the copy's final byte.
        byte checksum = Checksum.calculate(body);
        newData[newData.length - 1] = checksum;
        return newData;
    }
}
