/*
 * The SDK's example (README): HelmetLockKit, and the BluetoothKit calls SegwayBleModule does not make, used as a
 * caller would, against the stand-in helmet lock and scooter under Robolectric. Prints what each listener
 * received. Run: mvn -q test -Dtest=HelmetLockExample
 */
package com.cyraria.nbiot.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyraria.nbiot.BluetoothKit;
import com.cyraria.nbiot.HelmetLockKit;
import com.cyraria.nbiot.bean.HelmetLockInformation;
import com.cyraria.nbiot.bean.HelmetLockStatus;
import com.cyraria.nbiot.fake.FakeHelmetLock;
import com.cyraria.nbiot.fake.FakeScooter;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelmetLockExample {
    /**
     * connect below is given the same address each device is built with, so a device is found only
     * if the two strings agree.
     */
    private static final String HELMET_LOCK = "C0:FF:EE:00:00:01";
    private static final String SCOOTER = "D4:00:00:00:00:01";

    @Test
    public void run() {
        // The third argument is the key this device accepts; connect passes the same string, so
        // the handshake yields a session key and the commands after it get built.
        FakeHelmetLock helmetLock = new FakeHelmetLock(HELMET_LOCK, "HelmetLock", "helmet-key");
        FakeScooter scooter = new FakeScooter(SCOOTER, "Scooter", "token-1");
        // Marks the tail box as jammed, which the openTailBox fail message below refers to; the
        // saddle is left alone.
        scooter.jammed = "tailBox";
        Context context = RuntimeEnvironment.getApplication();

        HelmetLockKit helmet = new HelmetLockKit();
        // init runs on the test thread, whose Looper is the main looper that pass() advances.
        helmet.init(context);
        helmet.scanDevice(device -> print("HelmetLockKit scan: found " + device.getName() + " " + device.getAddress()));
        // Advertised twice, but under OnDeviceFindListener's contract the scan reports the device
        // once.
        helmetLock.advertise();
        helmetLock.advertise();
        helmet.connect(HELMET_LOCK, "helmet-key", state -> print("HelmetLockKit connection state: " + state));
        // One simulated second covers the connection and the key exchange; a command sent before
        // the key is set would build no frame.
        pass(1000);
        helmet.unLock(new OnUnlockHelmetListener() {
            public void onUnlockHelmetSuccess() { print("HelmetLockKit unLock: success"); }
            public void onUnlockHelmetFail(int code, String msg) { print("HelmetLockKit unLock: failed " + code + " " + msg); }
        });
        // Each command is followed by 100 ms of looper time, so its reply is delivered and printed
        // before the next command starts.
        pass(100);
        helmet.queryLockStatus(new OnQueryHelmetLockStatusListener() {
            public void onQueryHelmetLockStatusSuccess(HelmetLockStatus status) {
                print("HelmetLockKit queryLockStatus: voltage " + status.getVoltage() + ", locked " + status.isLocked());
            }
            public void onQueryHelmetLockStatusFail(int code, String msg) { print("HelmetLockKit queryLockStatus: failed " + code + " " + msg); }
        });
        pass(100);
        helmet.queryLockInfo(new OnQueryHelmetLockInfoListener() {
            public void onQueryHelmetLockInfoSuccess(HelmetLockInformation info) {
                print("HelmetLockKit queryLockInfo: power " + info.getPowerPercent() + "%, firmware " + info.getFirmwareVersion());
            }
            public void onQueryHelmetLockInfoFail(int code, String msg) { print("HelmetLockKit queryLockInfo: failed " + code + " " + msg); }
        });
        pass(100);
        // The helmet disconnects, and its state change is printed, before the scooter kit begins
        // its own scan.
        helmet.disConnect();
        pass(100);

        // A separate kit, with its own client and session key; nothing from the helmet session
        // carries over.
        BluetoothKit kit = new BluetoothKit();
        kit.init(context);
        kit.scanDevice(device -> print("BluetoothKit scan: found " + device.getName() + " " + device.getAddress()));
        scooter.advertise();
        scooter.advertise();
        // The token matches FakeScooter's third argument, so this handshake also yields a key.
        kit.connect(SCOOTER, "token-1", "Scooter", state -> print("BluetoothKit connection state: " + state));
        pass(1000);
        kit.openSaddle(new OnOpenSaddleListener() {
            public void onOpenSaddleSuccess() { print("BluetoothKit openSaddle: success"); }
            public void onOpenSaddleFail(int code, String msg) { print("BluetoothKit openSaddle: failed " + code + " " + msg); }
        });
        pass(100);
        // This call should take the fail path, because of the jammed field set at the start.
        kit.openTailBox(new OnOpenTailBoxListener() {
            public void onOpenTailBoxSuccess() { print("BluetoothKit openTailBox: success"); }
            public void onOpenTailBoxFail(int code, String msg) { print("BluetoothKit openTailBox: failed " + code + " " + msg + " (the stand-in's tail box is jammed)"); }
        });
        pass(100);
        kit.disConnect();
        pass(100);
    }

    private static void print(String line) {
        System.out.println(line);
    }

    private static void pass(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task that falls due;
        // without it, callbacks posted to that looper would never run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
