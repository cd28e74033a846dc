/*
 * Receives helmet lock info as raw bytes on success: status, versions, battery level and BLE MAC,
 * or else an error.
 */
package com.cyraria.nbiot.interfaces;

public interface OnQueryHelmetILockInfoStartListener {
    void onQueryHelmetILockInfoStartSuccess(byte lockCurrentStatus,byte[] version,byte[] hardwareVersion,byte batteryLevel,byte[] bleMac);

    void onQueryHelmetILockInfoStartFail(int errorCode, String msg);
}
