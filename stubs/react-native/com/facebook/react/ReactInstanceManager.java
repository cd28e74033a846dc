/* Stand-in for React Native (its Java side needs native libraries that cannot run here): only what the app and its packages call. */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;

/** Creates the React context and every package's native modules, and tells the context which activity is resumed. */
public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        // The context and all modules are built at once here, so getCurrentReactContext never
        // gives null; React Native builds the context in the background and gives null until it is
        // ready.
        reactContext = new ReactApplicationContext(context);
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new UIManagerModule(reactContext));
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithModules(modules);
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public void onHostResume(Activity activity) {
        reactContext.setCurrentActivity(activity);
    }

    public void onHostPause() {
        reactContext.setCurrentActivity(null);
    }
}
