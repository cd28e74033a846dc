/*
 * Watches the application's activity lifecycle for the splash activity. While one is alive, it
 * keeps a reference to it, copies its unit and creative ids and wires the activity's metric
 * callback back into this object. Each reported metric is posted to the UI thread executor and
 * turned into a listener call, and a close metric also sets isClosed. Callbacks are registered in
 * the constructor, so only splash activities created after construction are tracked. close has an
 * effect only while such an activity is held.
 */
package io.adrop.ads.splash

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.adrop.ads.AdropInternal
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode

class AdropSplashAd(
    application: Application,
    shouldClose: ((AdropSplashAd) -> Boolean)? = null,
) {
    private var activity: AdropSplashAdActivity? = null
    var splashAdListener: AdropSplashAdListener? = null
    var unitId: String = ""
        private set
    var creativeId: String = ""
        private set
    var isClosed: Boolean = false
        private set

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                if (activity !is AdropSplashAdActivity) return
                // The reference is what close uses to reach the running splash screen.
                this@AdropSplashAd.activity = activity
                unitId = activity.unitId
                creativeId = activity.creativeId

                activity.metricCallback = { code, errorCode, clicked ->
                    dispatchMetric(code, errorCode, clicked)
                }

                // The predicate runs only after the metric callback is wired, so a close triggered
                // here still reaches the listener as CLOSE through proceedToNext.
                if (shouldClose?.invoke(this@AdropSplashAd) == true) {
                    close()
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activity !is AdropSplashAdActivity) return
                // Clearing the reference turns a later close into a no-op instead of calling into
                // a destroyed activity.
                this@AdropSplashAd.activity = null
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }
        })
    }

    private fun dispatchMetric(code: AdropMetricCode, errorCode: AdropErrorCode?, clicked: Boolean?) {
        // Metrics can arrive from any thread, so listener callbacks are always delivered through
        // the UI thread executor.
        AdropInternal.getInstance().uiThreadExecutor.execute {
            notifyListener(code, this, errorCode, clicked)
        }
    }

    private fun notifyListener(
        code: AdropMetricCode,
        splashAd: AdropSplashAd,
        errorCode: AdropErrorCode?,
        clicked: Boolean?,
    ) {
        when (code) {
            AdropMetricCode.VALID -> {
                splashAd.splashAdListener?.onAdReceived(splashAd)
            }
            AdropMetricCode.INVALID -> {
                // A failure without an error code is reported as no fill.
                splashAd.splashAdListener?.onAdFailedToReceive(splashAd, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL)
            }
            AdropMetricCode.CLOSE -> {
                splashAd.isClosed = true
                // A null clicked value counts as false.
                splashAd.splashAdListener?.onAdClose(splashAd, clicked == true)
            }
            AdropMetricCode.IMPRESSION -> {
                splashAd.splashAdListener?.onAdImpression(splashAd)
            }
            else -> {}
        }
    }

    fun close() {
        activity?.proceedToNext()
    }
}
