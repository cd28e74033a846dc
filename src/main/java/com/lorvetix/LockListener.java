/*
 * Turns lock callbacks from the device SDK into bridge events under the key "lock": success sends
 * a true state and then a message, failure sends only a message.
 */
package com.lorvetix;

import com.facebook.react.bridge.ReactContext;
import com.cyraria.nbiot.interfaces.OnLockListener;

public class LockListener extends EventHandler implements OnLockListener {

    private static final String EVENT_KEY_NAME = "lock";

    public LockListener(ReactContext context) {
        super(context);
    }

    @Override
    public void onLockSuccess() {
        sendEvent(BridgeEventType.state, EVENT_KEY_NAME, SendEventValueType.BOOL, true);
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "succeeded to lock.");
    }

    @Override
    public void onLockFail(int code, String reason) {
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "failed to lock.");
    }

}
