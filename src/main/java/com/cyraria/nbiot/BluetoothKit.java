/*
 * Forwards each vehicle Bluetooth command to a BluetoothCore after an init check, and all but
 * scanDevice then write an info log line. init must be called first: it builds the core, calls its
 * init with the context and only then sets the flag, so a core init that throws leaves the kit
 * uninitialised. Every other method calls hasInit(), which throws SdkException before init instead
 * of returning false. Results reach callers only through the listener passed to each method, not
 * through return values.
 */
package com.cyraria.nbiot;

import android.content.Context;

import com.cyraria.nbiot.core.BluetoothCore;
import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.interfaces.IBluetoothKit;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

/**
 * 蓝牙管理类
 */
public final class BluetoothKit implements IBluetoothKit {
	/**
	 * Replaced by a fresh instance on every init call, and null until the first one.
	 */
	private BluetoothCore bluetoothKitCore;
	/**
	 * Set only after the core's init returns, so the guard also blocks use after a core init that
	 * threw.
	 */
	private boolean hasInit = false;
	private Logger logger;

	public BluetoothKit() {
		// The logger is obtained here rather than in init, so it exists even before init.
		logger = LoggerFactory.getLogger();
	}

	// 1.init
	@Override
	public void init(Context context) {
		bluetoothKitCore = new BluetoothCore();
		bluetoothKitCore.init(context);
		this.hasInit = true;
	}

	/**
	 * Never returns false: it either returns true or throws, so each if (hasInit()) body runs
	 * whenever the call returns.
	 */
	private boolean hasInit(){
		if(!hasInit){
			throw new SdkException("BluetoothControl::Init::Invoke init() first!");
		}
		return true;
	}
	@Override
	public void debugEnabled(boolean enabled) {
		if(hasInit()){
			bluetoothKitCore.debugEnabled(enabled);
			logger.info("NBBleSDK::", "[BluetoothControl openLog]");
		}
	}

	@Override
	public void connect(String deviceMac,String deviceKey,String deviceId, OnConnectionStateChangeListener onConnectionStateChangeListener) {
		if(hasInit()) {
			// The key and id go only to the core, and the log line records just the MAC.
			bluetoothKitCore.connect(deviceMac,deviceKey,deviceId,onConnectionStateChangeListener);
			logger.info("NBBleSDK::", "[BluetoothControl connect]"+" [deviceMac:"+deviceMac+"]");
		}
	}

	@Override
	public void disConnect() {
		if (hasInit()) {
			bluetoothKitCore.disConnect();
			logger.info("NBBleSDK::", "[BluetoothControl disConnect]");
		}
	}

	// 2.scan

	@Override
	public void scanDevice(OnDeviceFindListener onDeviceFindListener) {
		if(hasInit()){
			// The only forwarding method here that writes no log line.
			bluetoothKitCore.scanDevice(onDeviceFindListener);
		}
	}

	// 3.query vehicle information
	@Override
	public void queryVehicleInformation(OnQueryVehicleInfoListener queryVehicleInfoListener) {
		if(hasInit()) {
			bluetoothKitCore.queryVehicleInformation(queryVehicleInfoListener);
			logger.info("NBBleSDK::", "[BluetoothControl getVehicleMessage()]");
		}
	}
	
	//4.open battery cover
	@Override
	public void openBatteryCover(OnOpenBatteryCoverListener onOpenBatteryCoverListener) {
		if(hasInit()) {
			bluetoothKitCore.openBatteryCover(onOpenBatteryCoverListener);
			logger.info("NBBleSDK::", "[BluetoothControl unlockBatteryCover()]");
		}
	}

	@Override
	public void openSaddle(OnOpenSaddleListener onOpenSaddleListener) {
		if(hasInit()) {
			bluetoothKitCore.openSaddle(onOpenSaddleListener);
			logger.info("NBBleSDK::", "[BluetoothControl unlockSaddle()]");
		}
	}
	
	//5.查询IoT信息
	@Override
	public void queryIoTInformation(OnQueryIoTInfoListener onQueryIoTInfoListener) {
		if(hasInit()) {
			bluetoothKitCore.queryIoTInformation(onQueryIoTInfoListener);
			logger.info("NBBleSDK::", "[BluetoothControl getIotInfo()]");
		}
	}

	// 6.lock and unlock
	@Override
	public void lock(OnLockListener onLockListener) {
		if(hasInit()) {
			bluetoothKitCore.lock( onLockListener);
			logger.info("NBBleSDK::", "[BluetoothControl lock()]");
		}
	}

	@Override
	public void unLock(OnUnlockListener onUnlockListener) {
		if(hasInit()) {
			bluetoothKitCore.unLock(onUnlockListener);
			logger.info("NBBleSDK::", "[BluetoothControl unLock()]");
		}

	}

	@Override
	public void openTailBox(OnOpenTailBoxListener onOpenTailBoxListener) {
		if(hasInit()) {
			bluetoothKitCore.openTailBox(onOpenTailBoxListener);
			logger.info("NBBleSDK::", "[BluetoothControl unlockTailBox()]");
		}

	}
}
