package com.cyraria.nbiot.ble2;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Crc16UtilTest {
    @Test
    public void givesThePublishedCheckValueHighByteFirst() {
        // CRC-16/CCITT-FALSE of "123456789" is 0x29B1; the offset skips the two leading bytes.
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{0x29, (byte) 0xB1}, Crc16Util.compute(data, 2, 9));
    }
}
