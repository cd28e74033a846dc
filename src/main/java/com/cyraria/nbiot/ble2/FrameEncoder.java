/*
 * Produces the on-air frame of data.length + 7 bytes, matching the layout FrameDecoder reverses.
 */
package com.cyraria.nbiot.ble2;

import java.util.Random;

public class FrameEncoder {
    // Frame layout: A3 A4, data length, random value + 50, then key, command and data
    // XOR-ed with the random value, and a trailing checksum.
    public static byte[] encodeFrame(byte commandCode, byte[] data, byte communicateKey) {
        byte[] completeData = new byte[data.length + 7];
        completeData[0] = -93;
        completeData[1] = -92;
        // Data longer than 255 bytes wraps this length byte.
        completeData[2] = (byte) data.length;
        // nextInt(255) yields 0..254 and the byte cast makes values above 127 negative; for
        // example 220 becomes -36, plus 50 stores 14, and FrameDecoder gets -36 back by
        // subtracting 50.
        byte randomXOR = (byte) new Random().nextInt(255);
        completeData[3] = (byte) (randomXOR + 50);
        completeData[4] = (byte) (communicateKey ^ randomXOR);
        completeData[5] = (byte) (randomXOR ^ commandCode);
        if (data.length > 0)
            for (int b = 0; b < data.length; b++)
                completeData[b + 6] = (byte) (randomXOR ^ data[b]);
        byte[] body = new byte[completeData.length - 1];
        System.arraycopy(completeData, 0, body, 0, body.length);
        // The checksum covers the scrambled bytes, so receivers verify it before unmasking.
        completeData[completeData.length - 1] = Checksum.calculate(body);
        return completeData;
    }
}
