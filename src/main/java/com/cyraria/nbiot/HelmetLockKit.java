/*
 * Wraps a HelmetLockCore so helmet lock commands run only after init, which creates the logger and
 * the core, calls the core's init with the context, then sets the flag. Scanning, connecting,
 * unlocking, status and info queries and disconnecting go through hasInit(), which throws
 * SdkException before init. Only connect, debugEnabled and disConnect log afterwards. Outcomes
 * come back through the passed listeners.
 */
package com.cyraria.nbiot;

import android.content.Context;

import com.cyraria.nbiot.core.HelmetLockCore;
import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.interfaces.IHelmetLockKit;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;

public class HelmetLockKit  implements IHelmetLockKit {

    private HelmetLockCore helmetLockKitCore;
    private boolean hasInit = false;
    /**
     * Null until init, since unlike BluetoothKit no constructor sets it.
     */
    private Logger logger;

    @Override
    public void init(Context context) {
        logger = LoggerFactory.getLogger();
        helmetLockKitCore = new HelmetLockCore();
        helmetLockKitCore.init(context);
        this.hasInit = true;
    }

    /**
     * Throws rather than returning false, so guarded bodies always run when the call returns.
     */
    private boolean hasInit(){
        if(!hasInit){
            throw new SdkException("BluetoothControl::Init::Invoke init() first!");
        }
        return true;
    }
    @Override
    public void debugEnabled(boolean enabled) {
        // Reads the field, not hasInit(), so before init this does nothing instead of throwing.
        if(hasInit){
            helmetLockKitCore.debugEnabled(enabled);
            logger.info("NBBleSDK::", "[BluetoothControl openLog]");
        }
    }

    @Override
    public void connect(String deviceMac, String deviceKey, OnConnectionStateChangeListener onConnectionStateChangeListener) {
        if(hasInit()) {
            // Takes no device id, unlike the vehicle kit's connect, and only the MAC is logged.
            helmetLockKitCore.connect(deviceMac,deviceKey,onConnectionStateChangeListener);
            logger.info("NBBleSDK::", "[BluetoothControl connect]"+" [deviceMac:"+deviceMac+"]");
        }
    }

    @Override
    public void scanDevice(OnDeviceFindListener onDeviceFindListener) {
        if(hasInit()){
            helmetLockKitCore.scanDevice(onDeviceFindListener);
        }
    }

    @Override
    public void unLock(OnUnlockHelmetListener listener) {
        if(hasInit()){
            helmetLockKitCore.unLock(listener);
        }
    }

    @Override
    public void queryLockStatus(OnQueryHelmetLockStatusListener onQueryHelmetLockStatusListener) {
        if(hasInit()){
            helmetLockKitCore.queryLockStatus(onQueryHelmetLockStatusListener);
        }
    }

    @Override
    public void queryLockInfo(OnQueryHelmetLockInfoListener onQueryHelmetLockInfoListener) {
        if(hasInit()){
            helmetLockKitCore.queryLockInfo(onQueryHelmetLockInfoListener);
        }
    }

    @Override
    public void disConnect() {
        if (hasInit()) {
            helmetLockKitCore.disConnect();
            logger.info("NBBleSDK::", "[BluetoothControl disConnect]");
        }
    }
}
