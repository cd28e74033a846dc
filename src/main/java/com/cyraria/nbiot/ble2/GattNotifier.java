/*
 * Helps the BLE link in two ways: it lays out the unlock data packet, and it turns on
 * notifications or indications for a characteristic by writing its configuration descriptor
 * through the GATT connection.
 */
package com.cyraria.nbiot.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class GattNotifier {
    // Only the client characteristic configuration descriptor switches notifications.
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Fills the target with a 1 marker, the prefix bytes and bytes 4..7 of the time value.
    static byte[] assemblePacket(byte[] prefix, byte[] time, byte[] target) {
        // The time array needs at least 8 bytes; a prefix longer than four bytes is partly
        // overwritten by the time copy at index 5.
        target[0] = 1;
        System.arraycopy(prefix, 0, target, 1, prefix.length);
        System.arraycopy(time, 4, target, 5, 4);
        return target;
    }

    public static void enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (BluetoothGattDescriptor bluetoothGattDescriptor : characteristic.getDescriptors()) {
            if (bluetoothGattDescriptor != null && CLIENT_CONFIG.equals(bluetoothGattDescriptor.getUuid())) {
                // 0x10 and 0x20 are PROPERTY_NOTIFY and PROPERTY_INDICATE of
                // BluetoothGattCharacteristic; notification wins when both are set.
                if ((characteristic.getProperties() & 0x10) != 0) {
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if ((characteristic.getProperties() & 0x20) != 0) {
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                // Android runs one GATT operation at a time, so the caller should wait for
                // onDescriptorWrite before issuing the next GATT call.
                gatt.writeDescriptor(bluetoothGattDescriptor);
            }
        }
    }
}
