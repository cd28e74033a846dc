package com.cyraria.nbiot.interfaces;

/**
 * Result of a lock command. A failure carries a numeric code and a message.
 */
public interface OnLockListener {

    /**
     * lock vehicle to success
     */
    void onLockSuccess();

    /**
     * lock vehicle to fail
     *
     * @param errorCode
     * @param msg
     */
    void onLockFail(int errorCode, String msg);

}
