package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.QueryVehicleInformation;

/**
 * Result of a vehicle information query. Success delivers a QueryVehicleInformation; a failure
 * carries a code and message.
 */
public interface OnQueryVehicleInfoListener {

    /**
     * get vehicle information parameter
     *
     * @param queryVehicleInformation  vehicle information parameter
     */
    void onQueryVehicleInfoSuccess(QueryVehicleInformation queryVehicleInformation);
    /**
     * on query vehicle message failed
     */
    void onQueryVehicleInfoFail(int errorCode,String msg);
}
