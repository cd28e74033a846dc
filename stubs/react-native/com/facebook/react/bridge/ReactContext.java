/* Stand-in for React Native (its Java side needs native libraries that cannot run here): only what the app and its packages call. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The modules by name, the JS modules that the JS side registered, and the resumed activity. */
public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules.values()) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** Called by whatever plays the JS side. */
    public <T extends JavaScriptModule> void registerJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only a module stored through registerJSModule is returned, and anything else throws; in
        // React Native the JS module is a proxy that sends each call over the bridge.
        T module = jsInterface.cast(jsModules.get(jsInterface));
        if (module == null) {
            throw new IllegalStateException("No JS side for " + jsInterface.getName());
        }
        return module;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
