package com.cyraria.nbiot.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GattNotifier {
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
            if (bluetoothGattDescriptor != null) {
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
