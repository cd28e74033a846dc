package com.cyraria.nbiot.interfaces;

/**
 * Both outcomes hand back the bytes that were sent, so a reply or failure can be matched to its
 * request.
 */
public interface OnDataReceiveListener {

    void onDataReceiveSuccess(byte[] response, byte[] sendData);

    /**
     * data communication failed
     * @param errorCode   error code
     * @param sendData    request data
     */
    void onDataReceiveFail(int errorCode, byte[] sendData);


}
