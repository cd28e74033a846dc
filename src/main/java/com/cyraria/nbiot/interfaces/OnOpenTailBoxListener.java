/*
 * Reports the openTailBox result: success, or an error code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenTailBoxListener {

    void onOpenTailBoxSuccess();
    void onOpenTailBoxFail(int errorCode, String msg);
}
