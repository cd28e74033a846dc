/*
 * Hosts the React Native component "GCooter", showing the splash screen before the React host
 * starts, forwarding permission results to the immediate-phone-call package before the default
 * handling, and sending the task to the background on back press.
 */
package io.jalbelio.gcooter;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        com.github.wumke.RNImmediatePhoneCall.RNImmediatePhoneCallPackage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Keep the app alive in the background instead of finishing it
        moveTaskToBack(true);
    }

    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript side registers with AppRegistry.
        return "GCooter";
    }
}
