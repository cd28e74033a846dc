/*
 * Reports the openSaddle result: success, or an error code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenSaddleListener {
    void onOpenSaddleSuccess();
    void onOpenSaddleFail(int errorCode, String msg);
}
