/*
 * Receives an HTTP request's outcome: an integer list, or an error code and message.
 */
package com.cyraria.nbiot.interfaces;

import java.util.List;

public interface HttpRequestListener {
    void requestSuccess(List<Integer> listHead);

    void requestFail(int errorCode, String errorMsg);
}
