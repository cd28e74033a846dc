/*
 * The cores give this listener to BleClient before initialize, so it hears every state of a
 * connect attempt.
 */
package com.cyraria.nbiot.interfaces;

/**
 * Connection state of the device, one of the ConnectionState codes: 0 disconnected, 1 connected
 * (the device accepted the key), 2 the connection failed after the retries.
 */
public interface OnConnectionStateChangeListener {

    void onConnectionStateChange(int state);
}
