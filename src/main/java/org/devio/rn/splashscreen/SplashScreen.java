/*
 * Keeps one splash dialog in static fields shared by every caller. show builds it on the
 * activity's UI thread, the setSource methods load an animation into its view, and hide dismisses
 * it and clears the fields. The activity is held weakly, so a splash does not keep a closed
 * activity alive, yet hide can still find it without being given one. The animation repeats until
 * hide.
 */
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;

/**
 * The launch splash: a full-screen dialog over the activity holding a Lottie animation, shown from
 * onCreate until JS hides it.
 */
public class SplashScreen {
    private static Dialog mSplashDialog;
    private static LottieAnimationView mAnimationView;
    private static WeakReference<Activity> mActivity;

    public static void show(final Activity activity) {
        if (activity == null) return;
        mActivity = new WeakReference<>(activity);
        activity.runOnUiThread(() -> {
            // A finishing activity gets no dialog; mActivity is already set, so a later hide with
            // null still finds it.
            if (activity.isFinishing()) return;
            mAnimationView = new LottieAnimationView(activity);
            mAnimationView.setRepeatCount(LottieDrawable.INFINITE);
            mSplashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            mSplashDialog.setContentView(mAnimationView);
            // Not cancelable, so the back button cannot close it; only hide does.
            mSplashDialog.setCancelable(false);
            mSplashDialog.show();
        });
    }

    /** A null activity means the one the splash was shown over. */
    public static void hide(Activity activity) {
        if (activity == null) {
            if (mActivity == null) return;
            activity = mActivity.get();
        }
        // A collected activity ends the call here.
        if (activity == null) return;
        final Activity _activity = activity;
        _activity.runOnUiThread(() -> {
            if (mSplashDialog != null && mSplashDialog.isShowing()) {
                // A finishing or destroyed activity's dialog is not dismissed, but the fields are
                // cleared either way, so the next show starts fresh.
                if (!_activity.isFinishing() && !_activity.isDestroyed()) {
                    mSplashDialog.dismiss();
                }
                mSplashDialog = null;
                mAnimationView = null;
            }
        });
    }

    public static void setSourceJson(final String json) {
        // Read once into a local, so a hide that clears the field before the posted block runs
        // does not stop it. Until show's block has run there is no view, and the call does
        // nothing.
        final LottieAnimationView view = mAnimationView;
        if (view == null) return;
        view.post(() -> {
            // A null cache key means the parsed animation is not cached.
            view.setAnimationFromJson(json, null);
            view.playAnimation();
        });
    }

    public static void setSourceURL(final String url) {
        final LottieAnimationView view = mAnimationView;
        if (view == null) return;
        view.post(() -> {
            // Lottie fetches the animation from the URL itself; playAnimation is called right
            // after the request.
            view.setAnimationFromUrl(url);
            view.playAnimation();
        });
    }
}
