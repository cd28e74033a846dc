/*
 * Drives the BLE module through JsHost as JavaScript would, by module name and method, and checks
 * the state and message events each call emits against a FakeScooter. The call helper records the
 * event list's size before a call, idles the host for a set time and returns only the events added
 * since, so each assertion sees one call's output. Most tests first run connected(), which starts
 * the host, initializes with empty operator code and secret and connects with the matching token.
 * Scooter fields such as locked, jammed, maxData and inRange steer the success and failure paths.
 */
package com.lorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.cyraria.nbiot.fake.FakeBleDevice;
import com.cyraria.nbiot.fake.FakeScooter;

import io.jalbelio.gcooter.host.JsHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SegwayBleModule's jobs as JS calls them, with the events JS gets, against a stand-in scooter. */
@RunWith(RobolectricTestRunner.class)
public class SegwayBleModuleTest {
    private static final String MAC = "D4:00:00:00:00:01";
    private static final String M = "SegwayBleModule";
    private final FakeScooter scooter = new FakeScooter(MAC, "Scooter", "token-1");
    private JsHost host;

    // No operator code: NBIotBle sends nothing (connectAndDisconnect runs the request path).
    private void connected() {
        host = JsHost.start();
        host.call(M, "initialize", "", "");
        host.call(M, "connect", MAC, "Scooter", "token-1");
        // One second of idle time lets the connection callbacks finish before a test's first
        // command.
        host.idleFor(Duration.ofSeconds(1));
    }

    /** The events JS gets from one call of a method, within the given time. */
    private List<String> call(Duration wait, String method, Object... args) {
        // Taking the size first means the sublist below holds only this call's events, even though
        // host.events keeps growing across the test.
        int from = host.events.size();
        host.call(M, method, args);
        host.idleFor(wait);
        List<String> got = new ArrayList<>();
        for (JsHost.Event e : host.events.subList(from, host.events.size())) got.add(e.toString());
        return got;
    }

    private List<String> call(String method) {
        return call(Duration.ofSeconds(1), method);
    }

    @Test
    public void connectAndDisconnect() {
        FakeScooter far = new FakeScooter("D4:00:00:00:00:02", "Far", "t");
        far.inRange = false;
        host = JsHost.start();
        // Before initialize, neither unlock nor connect emits anything and nothing is written to
        // the scooter.
        assertEquals(List.of(), call("unlock"));
        assertEquals(List.of(), call(Duration.ofSeconds(1), "connect", MAC, "Scooter", "token-1"));
        assertTrue(scooter.writes.isEmpty());

        host.call(M, "initialize", "L00001", "secret"); // its permission request fails without keylib (NBIotBleTest)
        // Once initialized with an operator code, the same connect emits the connected state and
        // then the success message.
        assertEquals(List.of("state {key=connection, value=true}", "message {key=connection, value=succeeded to connect.}"),
                call(Duration.ofSeconds(1), "connect", MAC, "Scooter", "token-1"));
        List<String> disconnected = List.of("state {key=connection, value=false}", "message {key=connection, value=succeeded to disconnect.}");
        assertEquals(disconnected, call("disconnect"));
        // A wrong token ends in the disconnected pair of events, and the scooter's second-to-last
        // log entry records the refusal.
        assertEquals(disconnected, call(Duration.ofSeconds(1), "connect", MAC, "Scooter", "wrong"));
        assertEquals("key refused", scooter.log.get(scooter.log.size() - 2));
        // The out-of-range scooter never connects; waiting four connect timeouts plus two seconds
        // lets every attempt run out before the single failure message, after which far holds four
        // log entries.
        assertEquals(List.of("message {key=connection, value=failed to connect.}"),
                call(Duration.ofMillis(4 * FakeBleDevice.CONNECT_TIMEOUT_MS + 2000), "connect", "D4:00:00:00:00:02", "Far", "t"));
        assertEquals(4, far.log.size());
    }

    @Test
    public void unlockAndLock() {
        connected();
        assertEquals(List.of("state {key=lock, value=false}", "message {key=lock, value=succeeded to unlock.}"), call("unlock"));
        assertFalse(scooter.locked);
        assertEquals(List.of("state {key=lock, value=true}", "message {key=lock, value=succeeded to lock.}"), call("lock"));
        assertTrue(scooter.locked);
        // With the lock jammed, unlock yields only a failure message and the scooter stays locked.
        scooter.jammed = "lock";
        assertEquals(List.of("message {key=lock, value=failed to unlock.}"), call("unlock"));
        assertTrue(scooter.locked);

        scooter.jammed = "";
        // Dropping the GATT link from the device side, then idling, lets the module see the
        // disconnect before the next command.
        shadowOf(scooter.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        host.idleFor(Duration.ofSeconds(1));
        int written = scooter.writes.size();
        assertEquals(List.of(), call("unlock")); // the link is gone: nothing is written to the closed client
        assertEquals(written, scooter.writes.size());
    }

    @Test
    public void queryVehicleInformation() {
        // The configured readings come back as doubles, with mode 3 reported as speedMode high.
        scooter.configure("battery=64,speed=25,mode=3,odometer=12340,range=8760");
        connected();
        assertEquals(List.of("state {key=vehicleInfo, value={battery=64.0, speed=25.0, speedMode=high, totalMileage=12340.0, mileage=8760.0}}",
                "message {key=vehicleInfo, value=succeeded to get vehicle info.}"), call("queryVehicleInformation"));
        // With maxData set to 7 the same query yields only the failure message.
        scooter.maxData = 7;
        assertEquals(List.of("message {key=vehicleInfo, value=failed to get vehicle info.}"), call("queryVehicleInformation"));
    }

    @Test
    public void queryIotInformation() {
        connected();
        // The scooter starts locked, so the first event of the IoT query reports lock true.
        assertEquals("state {key=lock, value=true}", call("queryIotInformation").get(0));
        scooter.locked = false;
        assertEquals(List.of("state {key=lock, value=false}", "message {key=iotInfo, value=succeeded to get IoT info.}"), call("queryIotInformation"));
    }

    @Test
    public void openBatteryCover() {
        connected();
        assertEquals(List.of("state {key=batteryCover, value=true}", "message {key=batteryCover, value=succeeded to open battery cover.}"),
                call("openBatteryCover"));
        assertTrue(scooter.batteryCoverOpen);
        // Jamming the battery cover turns the next open into a lone failure message.
        scooter.jammed = "batteryCover";
        assertEquals(List.of("message {key=batteryCover, value=failed to open battery cover.}"), call("openBatteryCover"));
    }
}
