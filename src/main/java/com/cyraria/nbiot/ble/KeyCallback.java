/*
 * The cores answer onKeyReceived by storing the byte in their command builder, and onKeyFailed by
 * writing a log line.
 */
package com.cyraria.nbiot.ble;

/**
 * Told by BleClient how the handshake ended: the session key the device sent back in its 0x01
 * reply, or a refusal of the match key.
 */
public interface KeyCallback {

    void onKeyReceived(byte key);

    void onKeyFailed();
}
