package com.cyraria.nbiot.interfaces;

/**
 * Result of a vehicle unlock command. A failure carries a numeric code and a message.
 */
public interface OnUnlockListener {

    /**
     * unlock vehicle successfully
     */
    void onUnlockSuccess();

    /**
     * unlock vehicle failed
     * @param errorCode
     * @param msg
     */
    void onUnlockFail(int errorCode,String msg);
}
