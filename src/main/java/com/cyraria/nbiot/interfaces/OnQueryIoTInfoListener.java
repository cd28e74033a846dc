package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.QueryIoTInfomation;

/**
 * Result of an IoT information query. Success delivers a QueryIoTInfomation; a failure carries a
 * numeric code and a message.
 */
public interface OnQueryIoTInfoListener {

    /**
     * get IoT information parameter
     *
     * @param queryIoTMessage
     */
    void onQueryIoTInfoSuccess(QueryIoTInfomation queryIoTMessage);

    /**
     * on query IoT information failed
     * @param errorCode
     * @param msg
     */
    void onQueryIoTInfoFail(int errorCode,String msg);
}
