/*
 * Drives a helmet lock over BLE. connect stores the handshake's session key in this core's
 * builder, and each request registers a listener on the client, then sends a frame from that
 * builder. Lock status reuses the scooter's IoT-info frame; the listener set just before decides
 * how the client reads the reply. Lock info wraps the caller's listener so that raw reply bytes
 * become a HelmetLockInformation first. The BleClient and builder here are separate from
 * BluetoothCore's, so a key won from one device never goes into the other's frames.
 */
package com.cyraria.nbiot.core;

import android.content.Context;

import com.cyraria.nbiot.ble.BleClient;
import com.cyraria.nbiot.ble.KeyCallback;
import com.cyraria.nbiot.ble2.BleCommandBuilder;
import com.cyraria.nbiot.bean.HelmetLockInformation;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetILockInfoStartListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;

/**
 * The helmet lock's core under HelmetLockKit, built like the scooter's BluetoothCore over its own
 * BleClient and BleCommandBuilder.
 */
public class HelmetLockCore {
    /**
     * Null until init; every other method depends on init having run first.
     */
    private BleClient bleClient;
    private final BleCommandBuilder commandBuilder = new BleCommandBuilder();
    private final Logger logger = LoggerFactory.getLogger();

    public void init(Context context) {
        // As in BluetoothCore, the client's handler takes the calling thread's Looper, so init has
        // to run on a thread that has one.
        bleClient = new BleClient(context);
    }

    public void debugEnabled(boolean enabled) {
        logger.setEnabled(enabled);
    }

    public void scanDevice(OnDeviceFindListener onDeviceFindListener) {
        bleClient.scanDevices(onDeviceFindListener);
    }

    // The same handshake as the scooter: the session key goes into this core's builder.
    public void connect(String deviceMac, String deviceKey, OnConnectionStateChangeListener onConnectionStateChangeListener) {
        // The listener is set before initialize so it hears every state change of this connection
        // attempt.
        bleClient.setConnectionStateListener(onConnectionStateChangeListener);
        bleClient.initialize(deviceMac, deviceKey, new KeyCallback() {
            @Override
            public void onKeyReceived(byte key) {
                commandBuilder.setBleKey(key);
            }

            @Override
            public void onKeyFailed() {
                // A refused key is only logged; the builder keeps its earlier key, or stays
                // without one.
                logger.error("NBBleSDK::", "Error Code:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getCode() + ",Error Msg:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getMsg());
            }
        });
    }

    public void disConnect() {
        bleClient.disconnect();
    }

    // Answered by a 0xC3 reply whose target is the helmet (0x08).
    public void unLock(OnUnlockHelmetListener listener) {
        bleClient.setUnlockHelmetListener(listener);
        // Unlocking the helmet is the mechanical-control frame with the helmet type.
        send(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_HELMET"));
    }

    // Setting this listener switches the client's 0x31 replies to the helmet lock status.
    public void queryLockStatus(OnQueryHelmetLockStatusListener onQueryHelmetLockStatusListener) {
        bleClient.setQueryHelmetLockStatusListener(onQueryHelmetLockStatusListener);
        // This is the same frame as BluetoothCore.queryIoTInformation; only the listener set on
        // the line above makes the reply read as helmet status.
        send(commandBuilder.buildQueryIoTInfo());
    }

    // The client reports the 0xFB reply as raw bytes; the caller gets the battery level as the
    // power percentage and the two version bytes as "major.minor".
    public void queryLockInfo(final OnQueryHelmetLockInfoListener onQueryHelmetLockInfoListener) {
        // A new adapter is made on each call, and it closes over this call's caller listener.
        bleClient.setQueryHelmetILockInfoStartListener(new OnQueryHelmetILockInfoStartListener() {
            @Override
            public void onQueryHelmetILockInfoStartSuccess(byte lockCurrentStatus, byte[] version, byte[] hardwareVersion, byte batteryLevel, byte[] bleMac) {
                HelmetLockInformation information = new HelmetLockInformation();
                // The mask reads the byte as unsigned, so a battery byte of -56 becomes 200 rather
                // than a negative percent.
                information.setPowerPercent(batteryLevel & 0xff);
                // Each of the first two version bytes is read as unsigned and joined with a dot:
                // bytes 1 and 12 give "1.12".
                information.setFirmwareVersion((version[0] & 0xff) + "." + (version[1] & 0xff));
                onQueryHelmetLockInfoListener.onQueryHelmetLockInfoSuccess(information);
            }

            @Override
            public void onQueryHelmetILockInfoStartFail(int errorCode, String msg) {
                // A failure reaches the caller with its code and message unchanged.
                onQueryHelmetLockInfoListener.onQueryHelmetLockInfoFail(errorCode, msg);
            }
        });
        // The frame goes out only after the adapter above is registered, so the reply always finds
        // it.
        send(commandBuilder.buildQueryHelmetLockInfo());
    }

    // Without a session key the builder makes no frame (and logs why): nothing is sent.
    private void send(byte[] command) {
        if (command != null) {
            bleClient.sendCommand(command);
        }
    }
}
