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
    private ConnectionListener connectionListerInstance;
    private UnlockListener unlockListerInstance;
    private LockListener lockListerInstance;
    private QueryVehicleInfoListener qviListerInstance;
    private QueryIoTInfoListener iotInfoListerInstance;
    private OpenBatteryCoverListener obcInstance;

    /**
     * The React context is kept so each listener can emit events to JS.
     */
    public SegwayBleModule(ReactApplicationContext _context) {
        super(_context);
        context = _context;
    }

    @ReactMethod
    public void initialize(String operatorCode, String secretKey) {
        // The SDK is set up only once per module. Later calls with other codes are ignored, and
        // the kit is created even if NBIotBle rejects empty arguments.
        if (bluetoothKit == null) {
            // NBIotBle.init takes the secret key first, which is the reverse of this method's
            // parameter order.
            NBIotBle.getInstance().init(secretKey, operatorCode, false);
            bluetoothKit = new BluetoothKit();
            bluetoothKit.init(context);
        }
    }

    @ReactMethod
    public void connect(String deviceAddress, String deviceName, String token) {
        // Every command before initialize is dropped silently, with no event sent to JS.
        if (bluetoothKit == null) {
            return;
        }
        // Each listener is created on first use and then reused by later calls of the same
        // command.
        if (connectionListerInstance == null) {
            connectionListerInstance = new ConnectionListener(context);
        }
        // The kit takes the MAC (the address), the key (the token) and the device id (the name).
        bluetoothKit.connect(deviceAddress, token, deviceName, connectionListerInstance);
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

        if (unlockListerInstance == null) {
            unlockListerInstance = new UnlockListener(context);
        }
        Log.d("LOCK", "unlock request");
        bluetoothKit.unLock(unlockListerInstance);
    }

    @ReactMethod
    public void lock() {
        if (bluetoothKit == null) {
            return;
        }

        if (lockListerInstance == null) {
            lockListerInstance = new LockListener(context);
        }

        Log.d("LOCK", "lock request");
        bluetoothKit.lock(lockListerInstance);
    }

    @ReactMethod
    public void queryVehicleInformation() {
        if (bluetoothKit == null) {
            return;
        }

        if (qviListerInstance == null) {
            qviListerInstance = new QueryVehicleInfoListener(context);
        }

        bluetoothKit.queryVehicleInformation(qviListerInstance);
    }

    @ReactMethod
    public void queryIotInformation() {
        if (bluetoothKit == null) {
            return;
        }

        if (iotInfoListerInstance == null) {
            iotInfoListerInstance = new QueryIoTInfoListener(context);
        }

        Log.d("LOCK", "get iot info");
        bluetoothKit.queryIoTInformation(iotInfoListerInstance);
    }

    @ReactMethod
    public void openBatteryCover() {
        if (bluetoothKit == null) {
            return;
        }

        if (obcInstance == null) {
            obcInstance = new OpenBatteryCoverListener(context);
        }
        bluetoothKit.openBatteryCover(obcInstance);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
