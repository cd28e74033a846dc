package com.cyraria.nbiot.interfaces;

// 1.ble connection state：STATE_DISCONNECTED/STATE_CONNECTED/STATE_CONNECTED_FAILED
public interface ConnectionState {
    /**
     * connect state：disconnected
     */
    int STATE_DISCONNECTED = 0;

    /**
     * connect state：connected
     */
    int STATE_CONNECTED = 1;

    /**
     * connect state：connection failed
     */
    int STATE_CONNECTED_FAILED = 2;

}
