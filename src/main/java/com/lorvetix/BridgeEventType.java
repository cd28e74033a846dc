/*
 * Channels for bridge events; in the listeners here, state carries a boolean and message carries
 * text.
 */
package com.lorvetix;

public enum BridgeEventType {
    state,
    message
}
