/*
 * Sets up the React Native host the app runs its JS in. Developer support, such as the dev menu
 * and reloading, is on only in debug builds, through BuildConfig.DEBUG. getPackages lists the
 * native modules made available to JS: the scroll, BLE and phone-call packages. One host is built
 * with the Application and returned on every call.
 */
package io.jalbelio.gcooter;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.github.wumke.RNImmediatePhoneCall.RNImmediatePhoneCallPackage;
import com.ixvenia.reactnative.scrolltoenhanced.ScrollToEnhancedPackage;
import com.lorvetix.SegwayBlePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                new ScrollToEnhancedPackage(),
                new SegwayBlePackage(),
                new RNImmediatePhoneCallPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
