/*
 * Stand-in (test scope): the radio side of a BLE device of the scooter SDK, played on Robolectric's
 * Bluetooth shadows; FakeScooter and FakeHelmetLock are its two kinds. It takes the place of the
 * device the app gets from adapter.getRemoteDevice(address), advertises under its name when told
 * to, accepts each connection (or, out of range, lets it time out with status 133), offers a
 * service with BleUuids' write and notify characteristics, and re-posts every GATT callback to the
 * main looper, as a real stack delivers them later. Every frame written to it is copied, checked
 * (BleCommandBuilder.verifyChecksum) and decoded (FrameDecoder) with the project's own ble2
 * classes; the handshake (command 1 with the match key) is answered with a fresh session key or
 * refused, and every other frame carrying that session key goes to the kind's answer(), which
 * replies from the device's state with a frame made by FrameEncoder. Unknown frames get no answer.
 */
package com.cyraria.nbiot.fake;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyraria.nbiot.BleUuids;
import com.cyraria.nbiot.ble2.BleCommandBuilder;
import com.cyraria.nbiot.ble2.FrameDecoder;
import com.cyraria.nbiot.ble2.FrameEncoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@SuppressWarnings("deprecation")
public abstract class FakeBleDevice {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long a connection attempt to a device out of range takes to fail. */
    public static final long CONNECT_TIMEOUT_MS = 30_000;

    // State, set by the test or by configure("k=v,...")
    public String key;
    public boolean inRange = true;
    public boolean locked = true;
    public int battery = 80;          // percent
    public int voltage = 3900;        // the IoT or lock battery voltage as the device reports it
    public String firmware = "1.2.3"; // major.minor.revision
    public String jammed = "";        // parts that fail when driven, e.g. "lock|saddle"
    public int maxData = 255;         // replies carry at most this many data bytes (older firmware)

    public final BluetoothDevice device;
    public final List<byte[]> writes = new ArrayList<>();   // every frame written, copied
    public final List<String> log = new ArrayList<>();      // what the device did, in order
    protected Byte sessionKey;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    protected FakeBleDevice(String address, String name, String key) {
        this.key = key;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Applies "field=value" pairs (comma-separated) to the public state fields. */
    public FakeBleDevice configure(String settings) {
        for (String kv : settings.split(",")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            try {
                Field f = getClass().getField(p[0].trim());
                String v = p[1].trim();
                f.set(this, f.getType() == int.class ? (Object) Integer.parseInt(v)
                        : f.getType() == boolean.class ? (Object) Boolean.parseBoolean(v) : v);
            } catch (ReflectiveOperationException | ArrayIndexOutOfBoundsException e) {
                throw new IllegalArgumentException("unknown setting " + kv, e);
            }
        }
        return this;
    }

    /** One advertisement, seen by every scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every running scan gets the same fixed RSSI of -50 and an empty scan record. A real
            // advertisement's scan record carries its advertising data. So code that reads the
            // name or service UUIDs from the record finds nothing here; the name is only on the
            // device, through getName().
            cb.onLeScan(device, -50, new byte[0]);
        }
    }

    /** The kind's answer to a frame carrying the session key: a reply frame, or null for none. */
    protected abstract byte[] answer(int command, byte[] data);

    protected boolean isJammed(String part) {
        return Arrays.asList(jammed.split("\\|")).contains(part);
    }

    protected int[] firmware() {
        String[] p = firmware.split("\\.");
        int[] v = new int[3];
        for (int i = 0; i < p.length && i < 3; i++) v[i] = Integer.parseInt(p[i]);
        return v;
    }

    /** A reply frame: data bytes (each int taken as a byte), cut to maxData, sealed with the session key. */
    protected byte[] reply(int command, int... data) {
        byte[] bytes = new byte[Math.min(data.length, maxData)];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) data[i];
        return FrameEncoder.encodeFrame((byte) command, bytes, sessionKey == null ? 0 : sessionKey);
    }

    private void onConnectGatt(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattCallback appCallback = sg.getGattCallback();
        if (!inRange) {
            log.add("connection attempt timed out");
            // The failure is a message posted to the main looper, so the app hears of it only once
            // the looper's clock has been advanced by CONNECT_TIMEOUT_MS, not as time passes on
            // its own.
            main.postDelayed(() -> appCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED),
                    CONNECT_TIMEOUT_MS);
            return;
        }
        gatt = g;
        app = appCallback;
        notifying = false;
        sessionKey = null;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notify);
        sg.setGattCallback(new Forwarder(appCallback));
        main.post(() -> sg.notifyConnection(device.getAddress()));
    }

    private void onWrite(byte[] frame) {
        writes.add(frame);
        if (frame.length < 7 || !BleCommandBuilder.verifyChecksum(frame)) {
            log.add("bad frame ignored");
            return;
        }
        byte[] plain = FrameDecoder.unscrambleFrame(frame);
        if (plain == null) return;
        int command = plain[5] & 0xff;
        byte[] data = Arrays.copyOfRange(plain, 6, 6 + (plain[2] & 0xff));
        byte[] out;
        if (command == 0x01) {
            boolean ok = new String(data).equals(key);
            sessionKey = ok ? (byte) new Random().nextInt(256) : null;
            log.add(ok ? "key accepted" : "key refused");
            out = ok ? reply(0x01, 1, sessionKey) : reply(0x01, 0);
        } else if (sessionKey == null || plain[4] != sessionKey) {
            log.add(String.format("command 0x%02X without session ignored", command));
            return;
        } else {
            out = answer(command, data);
        }
        if (out != null) {
            main.post(() -> notifyApp(out));
        }
    }

    private void notifyApp(byte[] value) {
        if (!notifying || app == null) return;
        notify.setValue(value.clone());
        app.onCharacteristicChanged(gatt, notify, value.clone());
    }

    /** Sees each call first, then hands it to the app on a later turn of the main looper. */
    private final class Forwarder extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Forwarder(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
                sessionKey = null;
                log.add("disconnected");
            }
            main.post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> to.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            main.post(() -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (BleUuids.WRITE_CHARACTERISTIC.equals(c.getUuid()) && c.getValue() != null) {
                // The frame is decoded and answered whatever status the write reports, while a
                // real device only gets the writes that reached it.
                onWrite(c.getValue().clone());
            }
            main.post(() -> to.onCharacteristicWrite(g, c, status));
        }
    }
}
