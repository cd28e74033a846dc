/* Stand-in for React Native (its Java side needs native libraries that cannot run here): only what the app and its packages call. */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.view.View;

/** Resolves a React tag to the view of the resumed activity that carries it as its id, as React sets them. */
public class NativeViewHierarchyManager {
    private final Activity activity;

    NativeViewHierarchyManager(Activity activity) {
        this.activity = activity;
    }

    public View resolveView(int tag) {
        View view = activity == null ? null : activity.getWindow().getDecorView().findViewById(tag);
        if (view == null) {
            // React Native throws IllegalViewOperationException here, so code that catches only
            // that type would not catch this one.
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
