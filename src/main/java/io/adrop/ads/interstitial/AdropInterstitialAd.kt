/*
 * Public handle for an interstitial ad unit that delegates to a lazily built
 * AdropInterstitialAdImpl, which holds weak references to the context and to this handle. load
 * runs its checks in order and reports the first failure as an INVALID metric; otherwise it marks
 * the impl as loading and queues background work. show then launches the ad from an activity. The
 * impl's requestAd id marks a fetched ad, and its loading and loaded flags gate both calls.
 */
package io.adrop.ads.interstitial

import android.app.Activity
import android.content.Context
import io.adrop.ads.Adrop
import io.adrop.ads.AdropInternal
import io.adrop.ads.helper.StringUtils
import io.adrop.ads.model.AdUnit
import io.adrop.ads.model.AdUnitFormat
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.webview.AdropWebViewManager
import java.lang.ref.WeakReference

class AdropInterstitialAd(private val contextRef: WeakReference<Context>, unitId: String) {
    private var adropImpl: AdropInterstitialAdImpl? = null

    internal var adUnit = AdUnit(unitId, AdUnitFormat.INTERSTITIAL)

    var interstitialAdListener: AdropInterstitialAdListener? = null

    private val context: Context?
        get() = contextRef.get()

    internal val adropInterstitialAdImpl: AdropInterstitialAdImpl?
        get() {
            // The impl is created on first access, so isLoaded, load and show each build a new one
            // even after destroy.
            if (adropImpl == null) {
                adropImpl = AdropInterstitialAdImpl(
                    contextRef = WeakReference(context),
                    unitId = unitId,
                    parentRef = WeakReference(this)
                )
            }

            return adropImpl
        }

    val creativeId: String
        get() = adropImpl?.let { StringUtils.orEmpty(it.requestAd?.id) } ?: ""

    val unitId: String
        get() = adUnit.unitId

    val isLoaded: Boolean
        get() = adropInterstitialAdImpl?.run {
            requestAd?.id?.isNotEmpty()
        } ?: false

    /**
     * Only a weak reference is kept, so the ad does not keep the context alive.
     */
    constructor(context: Context, unitId: String) : this(WeakReference(context), unitId)

    fun destroy() {
        contextRef.clear()

        adropImpl?.run {
            contextRef.clear()
            parentRef.clear()

            // Drops the AdropWebViewManager entry keyed by the fetched ad's id.
            requestAd?.id?.let { AdropWebViewManager.remove(it) }
        }

        adropImpl = null
    }

    fun load() {
        adropInterstitialAdImpl?.apply {
            var errorCode: AdropErrorCode? = null

            // The first matching case wins. An empty unit id while loading reports
            // ERROR_CODE_INVALID_UNIT, and an ad that already has an id reports
            // ERROR_CODE_AD_LOAD_DUPLICATED even if loading.
            when {
                unitId.isEmpty() -> {
                    errorCode = AdropErrorCode.ERROR_CODE_INVALID_UNIT
                }

                !requestAd?.id.isNullOrEmpty() -> {
                    errorCode = AdropErrorCode.ERROR_CODE_AD_LOAD_DUPLICATED
                }

                loading -> {
                    errorCode = AdropErrorCode.ERROR_CODE_AD_LOADING
                }
            }

            if (errorCode != null) {
                dispatchMetric(AdropMetricCode.INVALID, errorCode)
                return
            }

            val adrop = AdropInternal.getInstance()

            // check target country
            if (!adrop.countryTargeted) {
                dispatchMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_NOT_TARGET_COUNTRY)
                return
            }

            // initialize adrop
            try {
                adrop.checkInitialized()
            } catch (e: Exception) {
                dispatchMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
                return
            }

            // tryAd is queued before the inactive check, so it runs even when the load is then
            // rejected as inactive.
            adrop.backgroundThreadExecutor.launch(tryAd(adrop, this))

            // check ad status
            if (Adrop.isProduction() && adrop.config.active == false && unitId.contains("PUBLIC_TEST_UNIT_ID").not()) {
                dispatchMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
                return
            }

            loading = true

            adrop.backgroundThreadExecutor.launch(loadAdTask(adrop, this))

            adrop.config.refresh()
        }
    }

    fun show(fromActivity: Activity) {
        adropInterstitialAdImpl?.apply {
            val errorCode = when {
                loading -> AdropErrorCode.ERROR_CODE_AD_LOADING
                // loaded is set only after a successful launch, so a second show reports
                // ERROR_CODE_AD_SHOWN.
                loaded -> AdropErrorCode.ERROR_CODE_AD_SHOWN
                requestAd?.id.isNullOrEmpty() -> AdropErrorCode.ERROR_CODE_AD_EMPTY
                else -> null
            }

            if (errorCode != null) {
                dispatchMetric(AdropMetricCode.OPEN_INVALID, errorCode)
                return
            }

            try {
                launch(fromActivity)
                loaded = true
            } catch (e: Exception) {
                dispatchMetric(AdropMetricCode.OPEN_INVALID, null)
            }
        }
    }
}
