package com.cyraria.nbiot.interfaces;

// 2.log type
public interface LogType {

    /**
     * unknown
     */
    int LOG_TYPE_UNKNOW = 0;

    /**
     * APP to IoT
     */
    int LOG_TYPE_APP_TO_IOT = 1;

    /**
     * IoT to APP
     */
    int LOG_TYPE_IOT_TO_APP = 2;

    /**
     * IoT to NOR
     */
    int LOG_TYPE_IOT_TO_NORMAL = 3;

}
