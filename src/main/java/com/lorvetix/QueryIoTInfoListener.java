/*
 * Reports IoT query results to JS. On success it sends the lock flag as a boolean state event
 * under the key "lock", then a success message under "iotInfo". On failure it sends only a failure
 * message; the error code and text are not forwarded.
 */
package com.lorvetix;

import com.facebook.react.bridge.ReactContext;
import com.cyraria.nbiot.bean.QueryIoTInfomation;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;

public class QueryIoTInfoListener extends EventHandler implements OnQueryIoTInfoListener {

    private static final String EVENT_KEY_NAME = "iotInfo";

    public QueryIoTInfoListener(ReactContext context) {
        super(context);
    }

    @Override
    public void onQueryIoTInfoSuccess(QueryIoTInfomation information) {
        boolean _isLocked = information.isLocked();
        sendEvent(BridgeEventType.state, "lock", SendEventValueType.BOOL, _isLocked);
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "succeeded to get IoT info.");
    }

    @Override
    public void onQueryIoTInfoFail(int errCode, String errMessage) {
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "failed to get IoT info.");
    }
}
