/*
 * Checks MainActivity as JsHost starts it: resumed and registered as the current activity with a
 * splash dialog showing a Lottie view, back press moving the task back instead of finishing, and
 * the phone call module asking for CALL_PHONE before dialing.
 */
package io.jalbelio.gcooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.airbnb.lottie.LottieAnimationView;

import io.jalbelio.gcooter.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheSplashShowing() {
        JsHost host = JsHost.start();
        assertEquals(Lifecycle.State.RESUMED, host.activity().getLifecycle().getCurrentState());
        assertSame(host.activity(), host.context.getCurrentActivity());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof LottieAnimationView);
    }

    @Test
    public void backPressMovesToBackWithoutFinishing() {
        JsHost host = JsHost.start();
        host.activity().onBackPressed();
        assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
        assertFalse(host.activity().isFinishing());
    }

    @Test
    public void phoneCallAsksForThePermissionAndCallsOnlyWhenGranted() {
        JsHost host = JsHost.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The call only requests the permission; no call intent is started yet.
        host.call("RNImmediatePhoneCall", "immediatePhoneCall", "+32 470/12");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Clearing started activities makes the later reads see only what the permission result
        // starts.
        app.clearNextStartedActivities();

        // A denial starts nothing.
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(app.getNextStartedActivity());

        // Granting in the shadow application as well as reporting GRANTED lets the module start
        // ACTION_CALL.
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is percent-encoded into the tel: URI, so its plus sign, spaces and slash
        // appear escaped.
        assertEquals("tel:%2B32%20470%2F12", call.getDataString());
    }
}
