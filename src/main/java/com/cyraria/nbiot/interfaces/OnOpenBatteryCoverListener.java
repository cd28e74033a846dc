package com.cyraria.nbiot.interfaces;

/**
 * Method names here start with an upper-case letter, unlike the other listeners. Implementations
 * must match them exactly.
 */
public interface OnOpenBatteryCoverListener {


    /**
     * open battery compartments is successful
     */
    void OnOpenBatteryCoverSuccess();

    /**
     * open battery compartments is failed
     * @param errorCode
     * @param msg
     */
    void OnOpenBatteryCoverFail(int errorCode, String msg);

}
