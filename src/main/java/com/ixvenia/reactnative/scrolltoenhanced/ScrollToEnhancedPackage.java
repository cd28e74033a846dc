/*
 * Registers one native module, a splash-screen module built on the given React context, and no
 * view managers, so this package exposes only that module to React Native.
 */
package com.ixvenia.reactnative.scrolltoenhanced;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.devio.rn.splashscreen.SplashScreenModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScrollToEnhancedPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes asList return a List<NativeModule> rather than a list
        // of the concrete module type.
        return Arrays.<NativeModule>asList(new SplashScreenModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
