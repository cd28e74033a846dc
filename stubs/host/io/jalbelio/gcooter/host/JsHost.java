/*
 * Stand-in for React Native's JS side (its engine cannot run here), under Robolectric: launches MainActivity
 * with MainApplication's packages, calls the modules' @ReactMethods by name as JS would, and keeps every event
 * that the modules emit through RCTDeviceEventEmitter.
 */
package io.jalbelio.gcooter.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.jalbelio.gcooter.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsHost {
    public static final class Event {
        public final String name;
        public final ReadableMap params;

        Event(String name, ReadableMap params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public final ReactContext context;
    public final ActivityController<MainActivity> controller;

    private JsHost() {
        context = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
            .getReactInstanceManager().getCurrentReactContext();
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
            (name, data) -> events.add(new Event(name, (ReadableMap) data)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    public static JsHost start() {
        return new JsHost();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public List<Event> events(String key) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (key.equals(event.params.getString("key"))) found.add(event);
        }
        return found;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Calls the @ReactMethod `method` of the module named `module`, converting each argument to its parameter's type. */
    public void call(String module, String method, Object... args) {
        NativeModule nativeModule = context.getNativeModule(module);
        if (nativeModule == null) throw new IllegalArgumentException("No module " + module);
        for (Method m : nativeModule.getClass().getMethods()) {
            // Parameters are matched by count as given, so a method ending in a Promise needs the
            // caller to pass one, whereas JS leaves out a trailing Promise and the bridge supplies
            // it.
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)
                || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = convert(args[i], types[i]);
            try {
                // The method runs at once on the calling thread, whereas the bridge runs
                // @ReactMethods on its native-modules thread and JS never waits for them.
                m.invoke(nativeModule, values);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
            idle();
            return;
        }
        throw new IllegalArgumentException("No @ReactMethod " + module + "." + method + " taking " + args.length);
    }

    /** One call as a line: `Module.method [json arguments]`. */
    public void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray json = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        Object[] args = new Object[json.length()];
        for (int i = 0; i < args.length; i++) args[i] = json.get(i);
        int dot = name.indexOf('.');
        call(name.substring(0, dot), name.substring(dot + 1), args);
    }

    private static Object convert(Object arg, Class<?> type) {
        if (type == int.class || type == Integer.class) return ((Number) arg).intValue();
        if (type == double.class || type == Double.class) return ((Number) arg).doubleValue();
        if (type == ReadableMap.class && arg instanceof Map) return toMap(new JSONObject((Map<?, ?>) arg));
        if (type == ReadableMap.class && arg instanceof JSONObject) return toMap((JSONObject) arg);
        return arg;
    }

    private static ReadableMap toMap(JSONObject json) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof JSONObject) map.putMap(key, toMap((JSONObject) value));
            else map.putString(key, String.valueOf(value));
        }
        return map;
    }
}
