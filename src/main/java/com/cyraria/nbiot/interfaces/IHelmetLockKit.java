package com.cyraria.nbiot.interfaces;

import android.content.Context;

/**
 * Helmet-lock operations. Unlike IBluetoothKit, connect takes no device id.
 */
public interface IHelmetLockKit {

    /**
     * init HelmetLockKit
     */
    void init(Context context);

    /**
     * debugEnabled log
     *
     * @param enabled true is open the log;false is close the log
     */
    void debugEnabled(boolean enabled);

    /**
     * connect bleDevice
     *
     * @param deviceMac                    device Mac address，not null
     * @param deviceKey                    Bluetooth device password
     * @param onConnectionStateChangeListener the Bluetooth connect interface callback
     */
    void connect(String deviceMac, String deviceKey, OnConnectionStateChangeListener onConnectionStateChangeListener);

    /**
     * scan bluetooth device
     */
    void scanDevice(OnDeviceFindListener onDeviceFindListener);

    /**
     * unLock helmet lock
     *
     * @param onUnlockListener helmet unlock command interface callback
     */
    void unLock(OnUnlockHelmetListener onUnlockListener);

    /**
     * The lock status arrives as a HelmetLockStatus through the listener.
     */
    void queryLockStatus(OnQueryHelmetLockStatusListener onQueryHelmetLockInfoListener);

    /**
     * Success delivers a HelmetLockInformation with power percentage and firmware version.
     */
    void queryLockInfo(OnQueryHelmetLockInfoListener onQueryHelmetLockInfoListener);

    void disConnect();

}
