/*
 * Delivers a HelmetLockInformation on success, or an error code and message, for
 * HelmetLockKit.queryLockInfo.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.HelmetLockInformation;

public interface OnQueryHelmetLockInfoListener {

    void onQueryHelmetLockInfoSuccess(HelmetLockInformation helmetLockInformation);

    void onQueryHelmetLockInfoFail(int errorCode, String msg);

}
