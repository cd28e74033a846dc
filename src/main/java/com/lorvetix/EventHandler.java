/*
 * Base class that turns a key and a typed value into a React Native device event. sendEvent looks
 * up the JS event name ("state" or "message") for the BridgeEventType, builds a map of {key,
 * value} with the value stored according to SendEventValueType, and emits it through the context's
 * RCTDeviceEventEmitter. Each listener subclass reuses this path and passes its own key.
 */
package com.lorvetix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class EventHandler {

    private static final String EVENT_NAME_FAIL = "onFailed";
    private static final String EVENT_NAME_STATE_CHANGED = "onStateChanged";
    private static final String EVENT_PROP_NAME_KEY = "key";
    private static final String EVENT_PROP_NAME_VALUE = "value";

    /**
     * Filled by an anonymous-subclass initializer; get returns null for any BridgeEventType
     * without an entry here.
     */
    private Map<BridgeEventType, String> eventNameMap = new HashMap<BridgeEventType, String>(){{
        put(BridgeEventType.state, "state");
        put(BridgeEventType.message, "message");
    }};

    private ReactContext context;

    public EventHandler(ReactContext context) {
        this.context = context;
    }

    public void sendEvent(BridgeEventType eventType, String key, SendEventValueType valueType, Object value) {

        String _eventName = eventNameMap.get(eventType);
        WritableMap _params = Arguments.createMap();

        _params.putString(EVENT_PROP_NAME_KEY, key);

        // The value must match valueType or the cast throws ClassCastException, e.g. NUMBER
        // accepts only a Double, not an Integer; STRING calls toString, so it accepts any non-null
        // object.
        switch(valueType) {
            case BOOL:
                _params.putBoolean(EVENT_PROP_NAME_VALUE, (Boolean) value);
                break;
            case MAP:
                _params.putMap(EVENT_PROP_NAME_VALUE, (WritableMap) value);
                break;
            case STRING:
                _params.putString(EVENT_PROP_NAME_VALUE, value.toString());
                break;
            case NUMBER:
                _params.putDouble(EVENT_PROP_NAME_VALUE, (Double) value);
                break;
        }
        this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                emit(_eventName, _params);
    }
}
