/*
 * The start command (README): runs the app under Robolectric, with JsHost playing the JS side. Reads calls, one a
 * line, from the file named by -Dcalls: `Module.method [json arguments]`, or one of the person's acts `back`,
 * `grant` / `deny` (answers the last permission request), or `wait MS` (lets that much time pass). Prints every event
 * and what the activity did. -Dscooter=ADDRESS,NAME,KEY[,field=value...] puts a stand-in scooter (FakeScooter) in
 * range and prints what it did.
 */
package io.jalbelio.gcooter.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyraria.nbiot.fake.FakeScooter;

import io.jalbelio.gcooter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private int printed;
    private ShadowActivity.PermissionsRequest asked;
    private boolean splashShown = true;
    private FakeScooter scooter;
    private int scooterLogged;

    @Test
    public void run() throws Exception {
        JsHost host = JsHost.start();
        if (System.getProperty("scooter") != null) scooter = FakeScooter.fromSpec(System.getProperty("scooter"));
        System.out.println("started " + host.activity().getClass().getName() + ", splash showing: " + splashShowing());
        String calls = System.getProperty("calls");
        for (String line : calls == null ? new String[0] : Files.readAllLines(Paths.get(calls)).toArray(new String[0])) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            act(host, line);
            report(host);
        }
    }

    private void act(JsHost host, String line) throws Exception {
        MainActivity activity = host.activity();
        if (line.equals("back")) {
            activity.onBackPressed();
        } else if (line.equals("grant") || line.equals("deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            int result = line.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            Arrays.fill(results, result);
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // The answer goes straight to the activity, with every requested permission given the
            // same result, whereas the system asks the person and can come back with a different
            // answer for each.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (line.startsWith("wait ")) {
            host.idleFor(Duration.ofMillis(Long.parseLong(line.substring(5).trim())));
        } else {
            host.call(line);
        }
        host.idle();
    }

    private static boolean splashShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private void report(JsHost host) {
        for (; printed < host.events.size(); printed++) System.out.println("  event " + host.events.get(printed));
        for (; scooter != null && scooterLogged < scooter.log.size(); scooterLogged++) System.out.println("  scooter " + scooter.log.get(scooterLogged));
        MainActivity activity = host.activity();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) System.out.println("  asked for " + String.join(",", (asked = request).requestedPermissions));
        if (splashShown && !splashShowing()) System.out.println("  splash hidden");
        splashShown = splashShowing();
        if (shadowOf(activity).isTaskMovedToBack()) System.out.println("  moved to back");
        if (activity.isFinishing()) System.out.println("  finished");
    }
}
