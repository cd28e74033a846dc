/*
 * Forwards vehicle query results to JS under the key "vehicleInfo". It sends one state event whose
 * value is a map of battery, speed, speed mode, total mileage and remaining mileage, followed by a
 * success message. On failure it sends only a message, without the error code or text.
 */
package com.lorvetix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;

public class QueryVehicleInfoListener extends EventHandler implements OnQueryVehicleInfoListener {

    private static final String EVENT_KEY_NAME = "vehicleInfo";
    private static final String EVENT_PROP_NAME_BATTERY = "battery";
    private static final String EVENT_PROP_NAME_SPEED = "speed";
    private static final String EVENT_PROP_NAME_SPEED_MODE = "speedMode";
    private static final String EVENT_PROP_NAME_TOTAL_MILEAGE = "totalMileage";
    private static final String EVENT_PROP_NAME_MILEAGE = "mileage";

    public QueryVehicleInfoListener(ReactContext context) {
        super(context);
    }

    @Override
    public void onQueryVehicleInfoSuccess(QueryVehicleInformation information) {
        double _battery = information.getPowerPercent();
        double _speed = information.getCurrentSpeed();
        // The JS names differ from the getters: getTotalRange becomes totalMileage and
        // getRemainingRange becomes mileage.
        double _totalMileage = information.getTotalRange();
        double _mileage = information.getRemainingRange();

        // 3 maps to "high" and 2 to "medium"; any other value, including 0, 1 or 5, falls through
        // to "low".
        int _speedModeValue = information.getSpeedMode();
        String _speedMode;
        if (_speedModeValue == 3) {
            _speedMode = "high";
        }
        else if (_speedModeValue == 2) {
            _speedMode = "medium";
        }
        else {
            _speedMode = "low";
        }

        // A fresh map is built on each callback and passed as MAP, so sendEvent places it under
        // "value".
        WritableMap map = Arguments.createMap();
        map.putDouble(EVENT_PROP_NAME_BATTERY, _battery);
        map.putDouble(EVENT_PROP_NAME_SPEED, _speed);
        map.putString(EVENT_PROP_NAME_SPEED_MODE, _speedMode);
        map.putDouble(EVENT_PROP_NAME_TOTAL_MILEAGE, _totalMileage);
        map.putDouble(EVENT_PROP_NAME_MILEAGE, _mileage);

        sendEvent(BridgeEventType.state, EVENT_KEY_NAME, SendEventValueType.MAP, map);
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "succeeded to get vehicle info.");

    }

    @Override
    public void onQueryVehicleInfoFail(int errCode, String errMessage) {
        sendEvent(BridgeEventType.message, EVENT_KEY_NAME, SendEventValueType.STRING, "failed to get vehicle info.");
    }
}
