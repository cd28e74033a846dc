package com.cyraria.nbiot.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class GattNotifier {
    // Only the client characteristic configuration descriptor switches notifications.
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Fills the target with a 1 marker, the prefix bytes and bytes 4..7 of the time value.
    static byte[] assemblePacket(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) {
        byte b = 1;
        paramArrayOfbyte3[0] = b;
        System.arraycopy(paramArrayOfbyte1, 0, paramArrayOfbyte3, b, paramArrayOfbyte1.length);
        System.arraycopy(paramArrayOfbyte2, 4, paramArrayOfbyte3, 5, 4);
        return paramArrayOfbyte3;
    }

    public static void enableNotifications(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
        for (BluetoothGattDescriptor bluetoothGattDescriptor : paramBluetoothGattCharacteristic.getDescriptors()) {
            if (bluetoothGattDescriptor != null && CLIENT_CONFIG.equals(bluetoothGattDescriptor.getUuid())) {
                if ((paramBluetoothGattCharacteristic.getProperties() & 0x10) != 0) {
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if ((paramBluetoothGattCharacteristic.getProperties() & 0x20) != 0) {
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                paramBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
            }
        }
    }
}
