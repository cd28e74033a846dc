package com.cyraria.nbiot.interfaces;

/**
 * Result of a helmet unlock command. A failure carries a numeric code and a message.
 */
public interface OnUnlockHelmetListener {
    void onUnlockHelmetSuccess();

    /**
     * unlock helmet failed
     * @param errorCode
     * @param msg
     */
    void onUnlockHelmetFail(int errorCode,String msg);
}
