/*
 * Tests HelmetLockKit against a fake helmet lock under Robolectric: connecting with the lock's key
 * and disconnecting, unlocking and its refusal, and reading status and information from the lock's
 * replies, including cut-short ones. Each listener turns its result into a string in seen, and the
 * fake keeps its own log of what it did, so a test can check both sides of the exchange. Every kit
 * call is followed by idle, since results come back through the main looper.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyraria.nbiot.bean.HelmetLockInformation;
import com.cyraria.nbiot.bean.HelmetLockStatus;
import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.fake.FakeHelmetLock;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelmetLockKitTest {
    /**
     * One address for the fake and for every connect call, so the kit reaches this lock.
     */
    private static final String MAC = "C0:FF:EE:12:34:56";
    private final HelmetLockKit kit = new HelmetLockKit();
    /**
     * The key helmet-key is the one connect must pass for the lock to accept it.
     */
    private final FakeHelmetLock lock = new FakeHelmetLock(MAC, "Helmet", "helmet-key");
    private final List<String> seen = new ArrayList<>();

    /**
     * Shared listeners record each outcome with its failure code, so the expected lists pin down
     * both successes and exact errors.
     */
    private final OnUnlockHelmetListener unlock = new OnUnlockHelmetListener() {
        public void onUnlockHelmetSuccess() { seen.add("unlocked"); }
        public void onUnlockHelmetFail(int code, String msg) { seen.add("unlock failed " + code); }
    };
    private final OnQueryHelmetLockStatusListener status = new OnQueryHelmetLockStatusListener() {
        // Voltage followed by locked or open, for example 4000 locked.
        public void onQueryHelmetLockStatusSuccess(HelmetLockStatus s) { seen.add(s.getVoltage() + (s.isLocked() ? " locked" : " open")); }
        public void onQueryHelmetLockStatusFail(int code, String msg) { seen.add("status failed " + code); }
    };
    private final OnQueryHelmetLockInfoListener info = new OnQueryHelmetLockInfoListener() {
        // Power followed by firmware, for example 64% v3.7.
        public void onQueryHelmetLockInfoSuccess(HelmetLockInformation i) { seen.add(i.getPowerPercent() + "% v" + i.getFirmwareVersion()); }
        public void onQueryHelmetLockInfoFail(int code, String msg) { seen.add("info failed " + code); }
    };

    /**
     * Inits the kit, connects with the given key and idles, so state 1 is already in seen before a
     * test's own calls.
     */
    private void connect(String key) {
        kit.init(RuntimeEnvironment.getApplication());
        kit.connect(MAC, key, s -> seen.add("state " + s));
        idle();
    }

    /**
     * Advances Robolectric's main looper by one second, running every callback posted within that
     * span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void connectWithTheKeyThenDisconnect() {
        connect("helmet-key");
        // The disconnect reports state 0 through the listener given to connect.
        kit.disConnect();
        idle();
        assertEquals(List.of("state 1", "state 0"), seen);
        // The fake's log shows the key check first and the disconnect second.
        assertEquals(List.of("key accepted", "disconnected"), lock.log);
    }

    @Test
    public void unlockOpensTheLockOrFailsWhenItRefuses() {
        connect("helmet-key");
        kit.unLock(unlock);
        idle();
        // Puts the fake back in the locked state and makes it refuse to open, which the listener
        // sees as code 2003.
        lock.locked = true;
        lock.jammed = "lock";
        kit.unLock(unlock);
        idle();
        assertEquals(List.of("state 1", "unlocked", "unlock failed 2003"), seen);
        assertEquals(List.of("key accepted", "unlocked", "unlock refused"), lock.log);
    }

    @Test
    public void lockStatusComesFromTheLocksBytes() {
        // 0x0FA0 is 4000, the voltage both successful status reads show.
        lock.voltage = 0x0FA0;
        connect("helmet-key");
        kit.queryLockStatus(status);
        idle();
        // Unlocking between the reads turns the status from locked to open while the voltage stays
        // the same.
        kit.unLock(unlock);
        idle();
        kit.queryLockStatus(status);
        idle();
        // With maxData at 3 the same status query fails with code 2003.
        lock.maxData = 3;
        kit.queryLockStatus(status);
        idle();
        assertEquals(List.of("state 1", "4000 locked", "unlocked", "4000 open", "status failed 2003"), seen);
    }

    @Test
    public void lockInfoGivesPowerAndFirmwareVersion() {
        lock.battery = 64;
        lock.firmware = "3.7";
        connect("helmet-key");
        kit.queryLockInfo(info);
        idle();
        // With maxData at 6 the info query fails with -1, a different code from the status query's
        // failure.
        lock.maxData = 6;
        kit.queryLockInfo(info);
        idle();
        assertEquals(List.of("state 1", "64% v3.7", "info failed -1"), seen);
    }

    @Test
    public void callsBeforeInitThrow() {
        // Called outside assertThrows, so debugEnabled must work before init here, unlike in
        // BluetoothKit.
        kit.debugEnabled(true);
        for (ThrowingRunnable call : new ThrowingRunnable[]{() -> kit.scanDevice(d -> { }), () -> kit.connect(MAC, "k", s -> { }),
                () -> kit.unLock(unlock), () -> kit.queryLockStatus(status), () -> kit.queryLockInfo(info), kit::disConnect}) {
            assertThrows(SdkException.class, call);
        }
    }
}
