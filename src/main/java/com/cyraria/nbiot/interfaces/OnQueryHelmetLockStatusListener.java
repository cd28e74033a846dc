/*
 * Delivers a HelmetLockStatus on success, or an error code and message, for
 * HelmetLockKit.queryLockStatus.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.HelmetLockStatus;

public interface OnQueryHelmetLockStatusListener {
    void onQueryHelmetLockStatusSuccess(HelmetLockStatus helmetLockStatus);

    void onQueryHelmetLockStatusFail(int errorCode, String msg);

}
