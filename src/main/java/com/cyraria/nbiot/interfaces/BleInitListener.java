package com.cyraria.nbiot.interfaces;

/**
 * Reports the outcome of Bluetooth initialization. A failure carries a numeric code and a message.
 */
public interface BleInitListener {
    /**
     * ble init success callback
     */
    void bleInitSuccess();

    /**
     * ble init fail callback
     */
    void bleInitFail(int errorCode, String errorMsg);
}
