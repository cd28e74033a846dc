/*
 * Translates connection state codes into bridge events under the key "connection". Codes 0 and 1
 * send a boolean state event (false and true respectively), followed by a message event. Any other
 * code sends only the failure message.
 */
package com.lorvetix;

import com.facebook.react.bridge.ReactContext;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;

public class ConnectionListener extends EventHandler implements OnConnectionStateChangeListener {

    private static final String EVENT_KEY_NAME = "connection";

    public ConnectionListener(ReactContext context) {
        super(context);
    }

    @Override
    public void onConnectionStateChange(int state) {
        String _msg;
        switch (state) {
            case 0:
                _msg = "succeeded to disconnect.";
                sendEvent(BridgeEventType.state, EVENT_KEY_NAME, SendEventValueType.BOOL, false);
                break;

            case 1:
                _msg = "succeeded to connect.";
                sendEvent(BridgeEventType.state, EVENT_KEY_NAME, SendEventValueType.BOOL, true);
                break;

            // For a code such as 2, no state event is sent, so JS keeps its last connection flag.
            default:
                _msg = "failed to connect.";
                break;
        }
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, _msg);
    }
}
