/*
 * Sits between BluetoothKit and the BLE link. connect hands the device key to this core's
 * BleClient and stores the session key the handshake returns in this core's builder. Each command
 * then registers its listener on the client and sends the builder's frame. init must come before
 * any other call, because bleClient stays null until it runs. A command made before a key has
 * arrived sends nothing.
 */
package com.cyraria.nbiot.core;

import android.content.Context;

import com.cyraria.nbiot.ble.BleClient;
import com.cyraria.nbiot.ble.KeyCallback;
import com.cyraria.nbiot.ble2.BleCommandBuilder;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;

/**
 * The scooter's core under BluetoothKit: one BleClient for the link, one BleCommandBuilder that
 * holds the session key of the handshake and makes each command's frame. Each command first sets
 * its listener on the client, then sends its frame; the client's reply code picks the listener.
 */
public class BluetoothCore {
	/**
	 * Null until init, and replaced by each init call, so the listeners set on an earlier client
	 * do not carry over to the new one.
	 */
	private BleClient bleClient;
	/**
	 * Private and used only here, so the session key it holds is set only by connect's
	 * onKeyReceived.
	 */
	private final BleCommandBuilder commandBuilder = new BleCommandBuilder();
	/**
	 * LoggerFactory hands every caller the one DefaultLogger, so debugEnabled here turns logging
	 * on or off for the whole SDK.
	 */
	private final Logger logger = LoggerFactory.getLogger();

	/**
	 * The client's handler binds to the calling thread's Looper, so init runs on such a thread.
	 */
	public void init(Context context) {
		bleClient = new BleClient(context);
	}

	public void debugEnabled(boolean enabled) {
		logger.setEnabled(enabled);
	}

	public void scanDevice(OnDeviceFindListener onDeviceFindListener) {
		bleClient.scanDevices(onDeviceFindListener);
	}

	// The device answers the match key with the session key that every later command carries.
	public void connect(String deviceMac, String deviceKey, String deviceId, OnConnectionStateChangeListener onConnectionStateChangeListener) {
		// The state listener goes on the client before initialize, so it is already in place for
		// the first state change of this attempt.
		bleClient.setConnectionStateListener(onConnectionStateChangeListener);
		bleClient.initialize(deviceMac, deviceKey, new KeyCallback() {
			@Override
			public void onKeyReceived(byte key) {
				commandBuilder.setBleKey(key);
			}

			@Override
			public void onKeyFailed() {
				// A refused key is only logged, and the builder keeps whatever key it had; if none
				// was ever set, later commands still build no frame.
				logger.error("NBBleSDK::", "Error Code:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getCode() + ",Error Msg:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getMsg());
			}
		});
	}

	public void disConnect() {
		bleClient.disconnect();
	}

	public void unLock(OnUnlockListener onUnlockListener) {
		// The listener is registered before the frame is sent, so it is in place by the time the
		// reply comes back.
		bleClient.setUnlockListener(onUnlockListener);
		send(commandBuilder.buildUnlock());
	}

	public void lock(OnLockListener onLockListener) {
		bleClient.setLockListener(onLockListener);
		send(commandBuilder.buildLock());
	}

	public void queryIoTInformation(OnQueryIoTInfoListener onQueryIoTInfoListener) {
		bleClient.setQueryIoTInfoListener(onQueryIoTInfoListener);
		send(commandBuilder.buildQueryIoTInfo());
	}

	public void queryVehicleInformation(OnQueryVehicleInfoListener queryVehicleInfoListener) {
		bleClient.setQueryVehicleInfoListener(queryVehicleInfoListener);
		send(commandBuilder.buildQueryVehicleInfo());
	}

	public void openBatteryCover(OnOpenBatteryCoverListener onOpenBatteryCoverListener) {
		bleClient.setOpenBatteryCoverListener(onOpenBatteryCoverListener);
		send(commandBuilder.buildOpenBatteryCover());
	}

	public void openSaddle(OnOpenSaddleListener onOpenSaddleListener) {
		bleClient.setOpenSaddleListener(onOpenSaddleListener);
		// Saddle, tail box and helmet all use the mechanical-control frame, told apart by the type
		// name passed in.
		send(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_SADDLE"));
	}

	public void openTailBox(OnOpenTailBoxListener onOpenTailBoxListener) {
		bleClient.setOpenTailBoxListener(onOpenTailBoxListener);
		send(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_TAIL_BOX"));
	}

	// Without a session key the builder makes no frame (and logs why): nothing is sent.
	private void send(byte[] command) {
		if (command != null) {
			bleClient.sendCommand(command);
		}
	}
}
