/*
 * Reaches BleClient.scanDevices through the cores' scanDevice; HelmetLockExample prints each
 * device's name and address.
 */
package com.cyraria.nbiot.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Told of each named device a scan finds, once per scan.
 */
public interface OnDeviceFindListener {

    void onFindDevice(BluetoothDevice device);
}
