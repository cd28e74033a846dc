package com.cyraria.nbiot.interfaces;

import android.content.Context;

/**
 * Bluetooth connection control
 */
public interface IBluetoothKit {
    /**
     * init the Bluetooth kit
     */
    void init(Context context);

    /**
     * debugEnabled log
     *
     * @param enabled true is open the log;false is close the log
     */
    void debugEnabled(boolean enabled);

    /**
     * scan bluetooth device
     */
    void scanDevice(OnDeviceFindListener onDeviceFindListener);

    /**
     * connect bleDevice
     *
     * @param deviceMac                    device Mac address，not null
     * @param deviceKey                    Bluetooth device password
     * @param onConnectionStateChangeListener the Bluetooth connect interface callback
     */
    void connect(String deviceMac, String deviceKey,String deviceId, OnConnectionStateChangeListener onConnectionStateChangeListener);

    /**
     * lock vehicle
     *
     * @param onLockListener vehicle lock interface callback
     */
    void lock(OnLockListener onLockListener);

    /**
     * unLock vehicle
     *
     * @param onUnlockListener vehicle unlock command interface callback
     */
    void unLock(OnUnlockListener onUnlockListener);

    /**
     * queryIoTInformation
     *
     * @param onQueryIoTInfoListener vehicle IoT information parameters interface callback
     */
    void queryIoTInformation(OnQueryIoTInfoListener onQueryIoTInfoListener);

    /**
     * queryVehicleInformation
     *
     * @param queryVehicleInfoListener query vehicle parameter interface callback
     */
    void queryVehicleInformation(OnQueryVehicleInfoListener queryVehicleInfoListener);

    /**
     * open the battery compartment
     *
     * @param onOpenBatteryCoverListener open the battery compartment interface callback
     */
    void openBatteryCover(OnOpenBatteryCoverListener onOpenBatteryCoverListener);

    /**
     * Opens the saddle. The result arrives only through the listener. In BluetoothKit, calling
     * this before init() throws SdkException.
     */
    void openSaddle(OnOpenSaddleListener onOpenSaddleListener);

    /**
     * disconnect Bluetooth
     */
    void disConnect();

    /**
     * Opens the tail box and reports through the listener. As with every other method in
     * BluetoothKit, it throws SdkException if init() has not run.
     */
    void openTailBox(OnOpenTailBoxListener onOpenTailBoxListener);
}
