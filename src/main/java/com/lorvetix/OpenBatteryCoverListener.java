/*
 * Turns battery-cover callbacks from the device SDK into bridge events under the key
 * "batteryCover": success sends a true state and then a message, failure sends only a fixed
 * message.
 */
package com.lorvetix;

import com.facebook.react.bridge.ReactContext;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;

public class OpenBatteryCoverListener extends EventHandler implements OnOpenBatteryCoverListener {

    private static final String EVENT_KEY_NAME = "batteryCover";

    public OpenBatteryCoverListener(ReactContext context) {
        super(context);
    }

    @Override
    public void OnOpenBatteryCoverSuccess() {
        sendEvent(BridgeEventType.state, EVENT_KEY_NAME, SendEventValueType.BOOL, true);
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "succeeded to open battery cover.");
    }

    @Override
    public void OnOpenBatteryCoverFail(int error, String reason) {
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "failed to open battery cover.");
    }

}
