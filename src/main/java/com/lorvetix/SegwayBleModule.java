/*
 * React Native module that exposes BluetoothKit operations to JS. initialize must run first: it
 * starts the NBIotBle permission query and creates the kit, and until then every other method
 * returns silently. Each operation creates its event listener on first use and reuses it
 * afterwards, so results reach JS as events rather than as return values. getName supplies the
 * name under which JS looks up the module.
 */
package com.lorvetix;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.cyraria.nbiot.BluetoothKit;
import com.cyraria.nbiot.NBIotBle;

public class SegwayBleModule extends ReactContextBaseJavaModule {
    public static final String NAME = "SegwayBleModule";

    private BluetoothKit bluetoothKit;
    private ReactContext context;
    private ConnectionListener connectionListener;
    private UnlockListener unlockListener;
    private LockListener lockListener;
    private QueryVehicleInfoListener vehicleInfoListener;
    private QueryIoTInfoListener iotInfoListener;
    private OpenBatteryCoverListener batteryCoverListener;

    public SegwayBleModule(ReactApplicationContext _context) {
        super(_context);
        context = _context;
    }

    @ReactMethod
    public void initialize(String operatorCode, String secretKey) {
        // bluetoothKit doubles as the initialized flag, so a second call, even with different
        // codes, does nothing.
        if (bluetoothKit == null) {
            // init takes secretKey first, which is the reverse of this method's parameter order.
            NBIotBle.getInstance().init(secretKey, operatorCode, false);
            bluetoothKit = new BluetoothKit();
            bluetoothKit.init(context);
        }
    }

    @ReactMethod
    public void connect(String deviceAddress, String deviceName, String token) {
        if (bluetoothKit == null) {
            return;
        }
        // Created once and reused, so a single listener instance emits the events for every later
        // connect.
        if (connectionListener == null) {
            connectionListener = new ConnectionListener(context);
        }
        // The kit takes the MAC (the address), the key (the token) and the device id (the name).
        bluetoothKit.connect(deviceAddress, token, deviceName, connectionListener);
    }

    @ReactMethod
    public void disconnect() {
        if (bluetoothKit == null) {
            return;
        }
        bluetoothKit.disConnect();
    }

    @ReactMethod
    public void unlock() {
        if (bluetoothKit == null) {
            return;
        }

        if (unlockListener == null) {
            // Same lazy reuse as the other listeners; every unlock result is reported through this
            // one instance.
            unlockListener = new UnlockListener(context);
        }
        Log.d("LOCK", "unlock request");
        bluetoothKit.unLock(unlockListener);
    }

    @ReactMethod
    public void lock() {
        if (bluetoothKit == null) {
            return;
        }

        if (lockListener == null) {
            lockListener = new LockListener(context);
        }

        Log.d("LOCK", "lock request");
        bluetoothKit.lock(lockListener);
    }

    @ReactMethod
    public void queryVehicleInformation() {
        if (bluetoothKit == null) {
            return;
        }

        if (vehicleInfoListener == null) {
            vehicleInfoListener = new QueryVehicleInfoListener(context);
        }

        // The result arrives later through the listener's callbacks, not as a return value of this
        // call.
        bluetoothKit.queryVehicleInformation(vehicleInfoListener);
    }

    @ReactMethod
    public void queryIotInformation() {
        if (bluetoothKit == null) {
            return;
        }

        if (iotInfoListener == null) {
            iotInfoListener = new QueryIoTInfoListener(context);
        }

        Log.d("LOCK", "get iot info");
        bluetoothKit.queryIoTInformation(iotInfoListener);
    }

    @ReactMethod
    public void openBatteryCover() {
        if (bluetoothKit == null) {
            return;
        }

        if (batteryCoverListener == null) {
            batteryCoverListener = new OpenBatteryCoverListener(context);
        }
        bluetoothKit.openBatteryCover(batteryCoverListener);
    }

    @Override
    public String getName() {
        // Must match the module name that JS uses to look up this module in NativeModules.
        return NAME;
    }
}
