/*
 * Tests list membership by comparing address strings rather than object identity, so two
 * BluetoothDevice objects with one MAC count as the same; an empty list gives false.
 */
package com.cyraria.nbiot.util;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public class DeviceUtil {

    // A device is in the list when a device with the same MAC address is.
    public static boolean containsDevice(BluetoothDevice device, List<BluetoothDevice> devices) {
        for (BluetoothDevice d : devices) {
            if (device.getAddress().equals(d.getAddress())) {
                return true;
            }
        }
        return false;
    }
}
