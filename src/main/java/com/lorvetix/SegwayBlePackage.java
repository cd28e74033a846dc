/*
 * Lets a React Native app reach SegwayBleModule. Each createNativeModules call builds a new module
 * bound to the given context, and createViewManagers adds no views.
 */
package com.lorvetix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SegwayBlePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Registers the scooter module; it provides no native views.
        return Arrays.<NativeModule>asList(new SegwayBleModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable empty list, so nothing can be added to it.
        return Collections.emptyList();
    }
}
