/* Stand-in for React Native (its Java side needs native libraries that cannot run here): only what the app and its packages call. */
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

/** Runs UI blocks on the UI thread, after what is already queued there. */
public class UIManagerModule implements NativeModule {
    private final ReactApplicationContext reactContext;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UIManagerModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void addUIBlock(final UIBlock block) {
        // Each block gets a new manager bound to whichever activity is resumed when the block
        // runs; React Native shares one manager that keeps its own registry of views.
        uiHandler.post(() -> block.execute(new NativeViewHierarchyManager(reactContext.getCurrentActivity())));
    }

    @Override
    public String getName() {
        return "UIManager";
    }
}
