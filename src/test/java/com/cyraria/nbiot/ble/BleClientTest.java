/*
 * Tests BleClient's receive mode 2 by feeding notification values straight into its GATT callback
 * and reading what its data listener gets. A 20-byte frame starts with a CRC over its last 18
 * bytes, and the expected results show the next 2 bytes as the address and the last 16 as the
 * data. A good frame is delivered; a bad CRC or a 19-byte value fails with code 3 and the address,
 * and a 3-byte value fails with code 1 and no address.
 */
package com.cyraria.nbiot.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.cyraria.nbiot.BleUuids;
import com.cyraria.nbiot.ble2.Crc16Util;
import com.cyraria.nbiot.interfaces.OnDataReceiveListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {
    private final List<String> seen = new ArrayList<>();

    @SuppressWarnings("deprecation")
    private void receive(BleClient client, byte[] value) {
        // The value arrives on BleUuids.NOTIFY_CHARACTERISTIC as a notification would; the gatt
        // argument is null.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC, 0x10, 0);
        ch.setValue(value);
        client.gattCallback.onCharacteristicChanged(null, ch);
        // The listener is called through the main looper, so idle delivers the result before
        // receive returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiveMode2ChecksTheCrcOfTwentyByteFrames() {
        BleClient client = new BleClient(RuntimeEnvironment.getApplication());
        client.setReceiveMode(2);
        client.setDataReceiveListener(new OnDataReceiveListener() {
            public void onDataReceiveSuccess(byte[] address, byte[] data) { seen.add(Arrays.toString(address) + data.length + "@" + data[15]); }
            public void onDataReceiveFail(int code, byte[] address) { seen.add("fail " + code + Arrays.toString(address)); }
        });
        byte[] frame = new byte[20];
        // Bytes 2 to 19 hold their own index, so data[15] is frame[19], which is 19.
        for (int i = 2; i < 20; i++) frame[i] = (byte) i;
        // Writes the CRC of bytes 2 to 19 into bytes 0 and 1, making the frame valid.
        System.arraycopy(Crc16Util.compute(frame, 2, 18), 0, frame, 0, 2);
        receive(client, frame);
        // Changes a CRC byte, so this frame and the 19-byte copy made from it fail their checks.
        frame[1]++;
        receive(client, frame);
        receive(client, Arrays.copyOf(frame, 19));
        receive(client, new byte[]{1, 2, 3});
        assertEquals(List.of("[2, 3]16@19", "fail 3[2, 3]", "fail 3[2, 3]", "fail 1null"), seen);
    }
}
