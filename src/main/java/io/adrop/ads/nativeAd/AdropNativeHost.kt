/*
 * Hosts a native ad's creative in a web view: it requests an ad for the owning AdropNativeAd's
 * unit, loads the returned creative, and reports load results, clicks and impressions. requestAd
 * runs its checks on the calling thread, then fetches on the background executor and hands a
 * usable response to loadCreative on the UI thread, which stores the ad and installs a click-aware
 * web view client. Every listener callback goes through reportMetric, which posts to the UI
 * thread, and then through dispatchMetricToListener. The owner is held weakly, so once it is gone
 * or destroy clears it, callbacks are dropped and a finished load releases its web view.
 */
package io.adrop.ads.nativeAd

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent

import io.adrop.adrop_ads.graphql.RequestAdQuery.RequestAd
import io.adrop.ads.Adrop
import io.adrop.ads.AdropInternal
import io.adrop.ads.banner.AdropBannerController
import io.adrop.ads.helper.StringUtils
import io.adrop.ads.helper.UrlUtils
import io.adrop.ads.model.AdUnitFormat
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.model.CreativeSize
import io.adrop.ads.webview.AdropWebView
import io.adrop.ads.webview.AdropWebViewClient
import io.adrop.ads.webview.AdropWebViewClientClickListener
import io.adrop.ads.webview.AdropWebViewManager
import io.adrop.ads.webview.mraid.MraidController

import java.lang.ref.WeakReference

/**
 * Holds the owning native ad only through a weak reference, so this view never keeps it alive;
 * getters below fall back to empty values once it is collected.
 */
internal class AdropNativeHost(
    context: Context,
    private val parentRef: WeakReference<AdropNativeAd>,
) :
    AdropWebView(context) {
    constructor(context: Context, nativeAd: AdropNativeAd) : this(
        context,
        WeakReference(nativeAd),
    )

    @Suppress("MemberVisibilityCanBePrivate")
    var ad: RequestAd? = null
    private val nativeAd: AdropNativeAd?
        get() = parentRef.get()

    private val unitId: String
        get() = nativeAd?.unitId ?: ""
    val contextId: String
        get() = nativeAd?.contextId ?: ""

    val hasNoNativeAd: Boolean
        get() = nativeAd == null

    /**
     * A missing width or height becomes 0.0; a creative with w=320 and no h yields
     * CreativeSize(320.0, 0.0).
     */
    val creativeSize: CreativeSize
        get() {
            val width = ad?.creativeSize?.w ?: 0.0
            val height = ad?.creativeSize?.h ?: 0.0
            return CreativeSize(width, height)
        }

    val creativeId: String
        get() {
            return StringUtils.normalize(ad?.id)
        }

    /**
     * Set just before the fetch starts and cleared either when the fetch fails or in the load
     * callback, so a second requestAd in between is rejected.
     */
    private var loading: Boolean = false
    /**
     * When true, the touch overrides return false, so the web view neither intercepts nor handles
     * touches.
     */
    var preventClick: Boolean = false
        internal set

    /**
     * Each rejection reports INVALID with its own error code and stops; passing all checks leads
     * to exactly one background fetch.
     */
    fun requestAd() {
        if (loading) {
            reportMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_AD_LOADING)
        }

        if (loading) {
            return
        }

        // ad is only assigned after a successful load, so once a creative is shown this host
        // cannot load another.
        if (ad != null) {
            reportMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_AD_LOAD_DUPLICATED)
            return
        }

        val adropInternal = AdropInternal.getInstance()

        if (!adropInternal.isCountryTargeted) {
            reportMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_NOT_TARGET_COUNTRY)
            return
        }

        // Reading the context is used as an initialization probe: if it throws, the request fails
        // with ERROR_CODE_INITIALIZE.
        try {
            adropInternal.context
        } catch (e: Exception) {
            reportMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
            return
        }

        adropInternal.backgroundThreadExecutor.launch {
            adropInternal.api.sendMetric(
                AdropMetricCode.AD_TRY,
                "AD_TRY",
                this@AdropNativeHost.unitId
            )
        }

        // Only in production does an inactive config block loading, and unit ids containing
        // PUBLIC_TEST_UNIT_ID are exempt.
        if (Adrop.isProduction() && !adropInternal.config.isActive && !unitId.contains(
                "PUBLIC_TEST_UNIT_ID"
            )
        ) {
            reportMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
            return
        }

        loading = true

        adropInternal.backgroundThreadExecutor.launch {
            val contextId = this@AdropNativeHost.contextId
            val response = adropInternal.api.fetchAd(this@AdropNativeHost.unitId, contextId)
            val ad = response.apolloResponse?.data?.requestAd
            val adId = ad?.id ?: ""
            val creative = ad?.creative

            // Only a response with no error, an ad and a creative proceeds; the web view load is
            // moved to the UI thread.
            if (response.error == null && ad != null && creative != null) {
                adropInternal.uiThreadExecutor.execute {
                    loadCreative(adId, this@AdropNativeHost, ad)
                }

                return@launch
            }

            // A null response.error is turned into ERROR_CODE_AD_NO_FILL by
            // dispatchMetricToListener.
            reportMetric(AdropMetricCode.INVALID, response.error)
            loading = false
            return@launch
        }

        adropInternal.config.load()
    }

    /**
     * Clearing the reference first makes any load still in flight see hasNoNativeAd and release
     * its web view instead of reporting.
     */
    override fun destroy() {
        parentRef.clear()

        ad?.id?.let { adId ->
            AdropWebViewManager.remove(adId)
        }
        super.destroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (preventClick) return false
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preventClick) return false
        return super.onTouchEvent(event)
    }

    override fun createMraidController(): MraidController {
        return AdropBannerController(this)
    }

    var loaded: Boolean = false
    /**
     * Set from the result of the click metric call; once true, later clicks still notify the
     * listener but send no further click metric.
     */
    var clickBlocked: Boolean = false

    /**
     * Without a loaded ad id nothing happens; otherwise the listener hears onAdClick before the
     * clickBlocked check.
     */
    fun handleClick() {
        val adId = ad?.id ?: return

        reportMetric(
            AdropMetricCode.AD_CLICK,
            null,
        )

        if (clickBlocked) return

        val adropInternal = AdropInternal.getInstance()
        adropInternal.backgroundThreadExecutor.launch {
            clickBlocked = adropInternal.api.sendMetric(
                AdropMetricCode.AD_CLICK,
                adId,
                this@AdropNativeHost.unitId,
            )
        }
    }

    /**
     * Sends the impression metric in the background only; it does not call the listener.
     */
    fun impression() {
        ad?.id?.let { adId ->
            AdropInternal.getInstance().let { adropInternal ->
                adropInternal.backgroundThreadExecutor.launch {
                    sendImpression(adropInternal, adId, this@AdropNativeHost)
                }
            }
        }
    }

    /**
     * Posting to the UI thread lets background code, such as the failed-fetch path, report safely,
     * and guarantees that listener methods run on the UI thread.
     */
    fun reportMetric(metric: AdropMetricCode, code: AdropErrorCode?) {
        AdropInternal.getInstance().uiThreadExecutor.execute {
            dispatchMetricToListener(metric, this, code)
        }
    }

    /**
     * An explicit url wins over the ad's destinationURL; a missing browserTarget counts as 0.
     */
    fun openClickUrl(url: String?) {
        if (ad?.id == null) {
            return
        }
        val pageLaunch = ad?.browserTarget ?: 0
        val clickUrl = url ?: ad?.destinationURL ?: ""

        // Browser target 0 opens the URL in an external app, falling back to the in-app handler
        if (pageLaunch == 0) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))
                // NEW_TASK is added because the view's context is not required to be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (error: Exception) {
                UrlUtils.openUrl(context, clickUrl)
            }
        } else {
            UrlUtils.openUrl(context, clickUrl)
        }
    }

    companion object {
        const val DEFAULT_CODE = 0

        private fun loadCreative(
            creativeId: String,
            nativeHost: AdropNativeHost,
            ad: RequestAd,
        ) {
            AdropWebViewManager.load(
                creativeId,
                nativeHost,
                ad.creative
            ) { error ->
                nativeHost.loading = false

                if (!releaseIfDetached(nativeHost, ad)) {
                    return@load
                }

                // The ad counts as valid only with a non-empty id and a format equal to 4;
                // anything else clears ad and reports INVALID with the load error, if any.
                val valid = ad.id.isNullOrEmpty().not() &&
                        (ad.format ?: AdUnitFormat.NULL) == 4
                if (!valid || error != null) {
                    nativeHost.ad = null
                    nativeHost.reportMetric(AdropMetricCode.INVALID, error)
                    return@load
                }

                nativeHost.ad = ad

                val webViewClient = AdropWebViewClient()
                webViewClient.clickListener = object : AdropWebViewClientClickListener {
                    override fun onUrlClicked(url: String) {
                        // Unless the owner opts into custom click handling, a URL click both
                        // records the click and opens the ad's destinationURL, ignoring the
                        // clicked url.
                        if (nativeAdOf(nativeHost)?.useCustomClick != true) {
                            nativeHost.handleClick()
                            nativeHost.openClickUrl(null)
                        }
                    }
                }

                nativeHost.webViewClient = webViewClient
                // VALID is reported only after ad and the web view client are set, so the listener
                // sees a fully configured host.
                nativeHost.reportMetric(AdropMetricCode.VALID, null)
            }
        }

        /**
         * Maps each metric code to one listener method on the owner; codes other than these four,
         * such as AD_TRY, are ignored, as is everything when the owner is gone.
         */
        private fun dispatchMetricToListener(
            metric: AdropMetricCode,
            nativeHost: AdropNativeHost,
            error: AdropErrorCode? = null,
        ) {
            when (metric) {
                AdropMetricCode.VALID -> {
                    nativeAdOf(nativeHost)?.apply {
                        listener?.onAdReceived(this)
                    }
                }

                AdropMetricCode.INVALID -> {
                    nativeAdOf(nativeHost)?.apply {
                        listener?.onAdFailedToReceive(
                            this,
                            error
                                ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL
                        )
                    }
                }

                AdropMetricCode.AD_IMPR -> {
                    nativeAdOf(nativeHost)?.apply {
                        listener?.onAdImpression(this)
                    }
                }

                AdropMetricCode.AD_CLICK -> {
                    nativeAdOf(nativeHost)?.apply {
                        listener?.onAdClick(this)
                    }
                }

                else -> Unit
            }
        }

        private fun nativeAdOf(nativeAdHost: AdropNativeHost): AdropNativeAd? {
            return nativeAdHost.nativeAd
        }

        private fun unitIdOf(nativeAdHost: AdropNativeHost): String {
            return nativeAdHost.unitId
        }

        // 광고 로딩중 AdropNativeAd 인스턴스가 해제되었을 경우,
        // 이미 로딩된 WebView를 해제하기 위해 사용된다.
        private fun releaseIfDetached(
            nativeAdHost: AdropNativeHost,
            ad: RequestAd?,
        ): Boolean {
            if (nativeAdHost.hasNoNativeAd) {
                val adId = ad?.id ?: ""
                AdropWebViewManager.remove(adId)
                return false
            }

            return true
        }

        /**
         * Suspends until the metric call returns; the call's result is not used.
         */
        private suspend fun sendImpression(
            adropInternal: AdropInternal,
            adId: String,
            nativeAdHost: AdropNativeHost,
        ) {
            adropInternal.api.sendMetric(
                AdropMetricCode.AD_IMPR,
                adId,
                unitIdOf(nativeAdHost),
            )
        }
    }
}
