/*
 * Exposes a native module named SplashScreen to JavaScript: hide dismisses the splash on the
 * current activity, the two Lottie setters pass a source to SplashScreen, and scrollToView and
 * scrollToRect bring a rectangle into view inside a ScrollView or HorizontalScrollView. Both
 * scroll methods queue a UIBlock on UIManagerModule, so views are resolved and scrolled later on
 * the UI thread. Both then hand off to scrollVertical or scrollHorizontal, which move only as far
 * as needed.
 */
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class SplashScreenModule extends ReactContextBaseJavaModule {
    /**
     * Kept so the scroll methods can look up UIManagerModule when a request arrives.
     */
    private final ReactApplicationContext reactContext;

    public SplashScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void hide() {
        Activity activity = getCurrentActivity();
        SplashScreen.hide(activity);
    }

    @ReactMethod
    public void setLottieJson(String json) {
        SplashScreen.setSourceJson(json);
    }

    @ReactMethod
    public void setLottieURL(String url) {
        SplashScreen.setSourceURL(url);
    }

    /**
     * rect must be in the container's content coordinates. Example: scrollY 100, height 500 and
     * rect 700..750 give y = 750 - 500 = 250, so the bottom edge lines up with the viewport's
     * bottom.
     */
    private void scrollVertical(ScrollView scrollContainer, Rect rect, boolean animated) {
        int y;
        int scrollY = scrollContainer.getScrollY();
        int containerHeight = scrollContainer.getHeight();

        // Top is tested first, so a rect taller than the viewport that starts above it is aligned
        // by its top.
        if (rect.top < scrollY) {
            y = rect.top;
        } else if (rect.bottom > scrollY + containerHeight) {
            y = rect.bottom - containerHeight;
        } else {
            // Already fully visible, so the scroll position is left unchanged.
            return;
        }

        if (animated) {
            scrollContainer.smoothScrollTo(0, y);
        } else {
            scrollContainer.scrollTo(0, y);
        }
    }

    /**
     * Mirrors scrollVertical on the x axis; e.g. scrollX 0, width 300 and rect 50..400 give x =
     * 400 - 300 = 100.
     */
    private void scrollHorizontal(HorizontalScrollView scrollContainer, Rect rect, boolean animated) {
        int x;
        int scrollX = scrollContainer.getScrollX();
        int containerWidth = scrollContainer.getWidth();

        if (rect.left < scrollX) {
            x = rect.left;
        } else if (rect.right > scrollX + containerWidth) {
            x = rect.right - containerWidth;
        } else {
            return;
        }

        if (animated) {
            scrollContainer.smoothScrollTo(x, 0);
        } else {
            scrollContainer.scrollTo(x, 0);
        }
    }

    @ReactMethod
    public void scrollToView(final int reactTag, final int childTag, final boolean animated) {
        UIManagerModule uiManager = this.reactContext.getNativeModule(UIManagerModule.class);
        uiManager.addUIBlock(
            new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nvhm) {
                    View scrollContainer = nvhm.resolveView(reactTag);
                    View component = nvhm.resolveView(childTag);

                    Rect rect = new Rect();
                    // getDrawingRect gives the child's bounds in its own coordinates;
                    // offsetDescendantRectToMyCoords below shifts them into the scroll view's
                    // content space, which the helpers compare with the scroll offset.
                    component.getDrawingRect(rect);

                    // Containers of any other type are ignored, so the call has no effect.
                    if (scrollContainer instanceof ScrollView) {
                        ScrollView scrollView = (ScrollView) scrollContainer;
                        scrollView.offsetDescendantRectToMyCoords(component, rect);
                        scrollVertical(scrollView, rect, animated);
                    } else if (scrollContainer instanceof HorizontalScrollView) {
                        HorizontalScrollView scrollView = (HorizontalScrollView) scrollContainer;
                        scrollView.offsetDescendantRectToMyCoords(component, rect);
                        scrollHorizontal(scrollView, rect, animated);
                    }
                }
            }
        );
    }

    @ReactMethod
    public void scrollToRect(final int reactTag, final ReadableMap rectJson, final boolean animated) {
        final UIManagerModule uiManager = this.reactContext.getNativeModule(UIManagerModule.class);

        uiManager.addUIBlock(
            new UIBlock() {
                @Override
                public void execute (NativeViewHierarchyManager nvhm) {
                    View scrollContainer = nvhm.resolveView(reactTag);

                    // JavaScript sends density-independent units; multiplying by the display
                    // density gives pixels, e.g. x 20 at density 3 becomes 60, and the cast drops
                    // fractions.
                    double pixelDensity = Resources.getSystem().getDisplayMetrics().density;
                    int x      = (int) (rectJson.getDouble("x") * pixelDensity);
                    int y      = (int) (rectJson.getDouble("y") * pixelDensity);
                    int width  = (int) (rectJson.getDouble("width") * pixelDensity);
                    int height = (int) (rectJson.getDouble("height") * pixelDensity);
                    // Rect takes left, top, right, bottom, so width and height are added to the
                    // origin. The rect is not offset, so it must already be in content
                    // coordinates.
                    Rect rect = new Rect(x, y, x + width, y + height);

                    if (scrollContainer instanceof ScrollView) {
                        ScrollView scrollView = (ScrollView) scrollContainer;
                        scrollVertical(scrollView, rect, animated);
                    } else if (scrollContainer instanceof HorizontalScrollView) {
                        HorizontalScrollView scrollView = (HorizontalScrollView) scrollContainer;
                        scrollHorizontal(scrollView, rect, animated);
                    }
                }
            }
        );
    }


    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.SplashScreen.
        return "SplashScreen";
    }
}
