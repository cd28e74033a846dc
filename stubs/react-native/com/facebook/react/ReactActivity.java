/* Stand-in for React Native (its Java side needs native libraries that cannot run here): only what the app and its packages call. */
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

/** A plain activity for the JS component; back press goes to invokeDefaultOnBackPressed(), as when JS does not handle it. */
public abstract class ReactActivity extends AppCompatActivity {

    protected String getMainComponentName() {
        return null;
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        invokeDefaultOnBackPressed();
    }

    @SuppressWarnings("deprecation")
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
