/*
 * Tests BluetoothKit against fake scooters under Robolectric. It checks that every call fails
 * before init, that scanning reports named devices without repeats, and that saddle and tail-box
 * openings reach their listeners. Results are collected as strings in seen and compared with one
 * expected list, which fixes both the outcomes and their order. Callbacks come back through the
 * main looper, so each step is followed by idle before the next.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.fake.FakeScooter;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BluetoothKit's calls that SegwayBleModule does not make, straight through the kit. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKitTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with an uninitialized kit
     * and an empty seen.
     */
    private final BluetoothKit kit = new BluetoothKit();
    private final List<String> seen = new ArrayList<>();

    /**
     * Runs the main-looper tasks due within the next second of Robolectric's clock, which delivers
     * the kit's posted callbacks, delayed ones included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void everyCallBeforeInitThrows() {
        // Null listeners and dummy values are enough, since each call only has to throw
        // SdkException; disConnect is included as a method reference.
        for (ThrowingRunnable call : new ThrowingRunnable[]{
                () -> kit.debugEnabled(true), () -> kit.scanDevice(d -> { }), () -> kit.connect("AA:00:00:00:00:01", "k", "id", s -> { }),
                () -> kit.unLock(null), () -> kit.lock(null), () -> kit.queryIoTInformation(null),
                () -> kit.queryVehicleInformation(null), () -> kit.openBatteryCover(null), () -> kit.openSaddle(null),
                () -> kit.openTailBox(null), kit::disConnect}) {
            assertThrows(SdkException.class, call);
        }
    }

    @Test
    public void scanFindsEachNamedDeviceOncePerScan() {
        FakeScooter one = new FakeScooter("AA:00:00:00:00:01", "Scooter-1", "k");
        FakeScooter two = new FakeScooter("AA:00:00:00:00:02", "Scooter-2", "k");
        // A device with no name, which the expected list shows is never reported.
        FakeScooter unnamed = new FakeScooter("AA:00:00:00:00:03", null, "k");
        kit.init(RuntimeEnvironment.getApplication());
        // Two scans with two advertising rounds each: repeats within a scan are dropped, and each
        // named device appears once per scan, four names in all.
        for (int scan = 0; scan < 2; scan++) {
            kit.scanDevice(d -> seen.add(d.getName()));
            for (int i = 0; i < 2; i++) {
                one.advertise();
                two.advertise();
                unnamed.advertise();
            }
        }
        assertEquals(List.of("Scooter-1", "Scooter-2", "Scooter-1", "Scooter-2"), seen);
    }

    @Test
    public void openSaddleAndTailBoxReachTheirListeners() {
        FakeScooter scooter = new FakeScooter("AA:00:00:00:00:04", "Scooter", "key-4");
        // Makes the fake refuse the tail box, which the listener sees as a failure with code 2003.
        scooter.jammed = "tailBox";
        kit.init(RuntimeEnvironment.getApplication());
        // The key matches the fake's, so the connection succeeds and reports state 1 before the
        // openings.
        kit.connect("AA:00:00:00:00:04", "key-4", "Scooter", s -> seen.add("state " + s));
        idle();
        kit.openSaddle(new OnOpenSaddleListener() {
            public void onOpenSaddleSuccess() { seen.add("saddle open"); }
            public void onOpenSaddleFail(int code, String msg) { seen.add("saddle failed"); }
        });
        idle();
        kit.openTailBox(new OnOpenTailBoxListener() {
            public void onOpenTailBoxSuccess() { seen.add("tail box open"); }
            public void onOpenTailBoxFail(int code, String msg) { seen.add("tail box failed " + code); }
        });
        idle();
        assertEquals(List.of("state 1", "saddle open", "tail box failed 2003"), seen);
        // The saddle is checked on the fake too, not only through its listener.
        assertTrue(scooter.saddleOpen);
    }
}
