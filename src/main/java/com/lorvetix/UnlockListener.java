/*
 * Turns unlock callbacks from the device SDK into bridge events: success sends a false state and
 * then a message, failure sends only a fixed message.
 */
package com.lorvetix;

import com.facebook.react.bridge.ReactContext;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

public class UnlockListener extends EventHandler implements OnUnlockListener {

    /**
     * Same key as LockListener, so lock and unlock report one shared state: true after locking,
     * false after unlocking.
     */
    private static final String EVENT_KEY_NAME = "lock";

    public UnlockListener(ReactContext context) {
        super(context);
    }

    @Override
    public void onUnlockSuccess() {
        sendEvent(BridgeEventType.state, EVENT_KEY_NAME, SendEventValueType.BOOL, false);
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "succeeded to unlock.");
    }

    @Override
    public void onUnlockFail(int error, String reason) {
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "failed to unlock.");
    }

}
