package io.adrop.ads.banner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import io.adrop.adrop_ads.graphql.RequestAdQuery
import io.adrop.ads.Adrop
import io.adrop.ads.AdropInternal
import io.adrop.ads.AdropOrientationManager
import io.adrop.ads.R
import io.adrop.ads.helper.StringUtils
import io.adrop.ads.helper.UrlUtils
import io.adrop.ads.model.AdUnitFormat
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.model.CreativeSize
import io.adrop.ads.webview.AdropWebView
import io.adrop.ads.webview.AdropWebViewClient
import io.adrop.ads.webview.mraid.MraidController
import java.lang.ref.WeakReference

/**
 * A WebView that loads one banner ad for its owning AdropBanner, either reused from
 * AdropOrientationManager or fetched from the network. It renders the ad's HTML creative, opens
 * the click destination and reports receive, failure, click and impression events to the banner's
 * listener. The banner is held weakly so this view never keeps it alive; once it is gone,
 * contextId and unitId become empty and callbacks are dropped.
 */
class AdropBannerHost(
    context: Context,
    attrs: AttributeSet?,
    private val parentRef: WeakReference<AdropBanner>
) : AdropWebView(context, attrs) {

    private val contextId
        get() = parent?.contextId ?: ""

    private val parent
        get() = parentRef.get()

    private val unitId
        get() = parent?.unitId ?: ""

    /**
     * Set by loadAd, from the orientation store or the network. It is null while nothing valid has
     * been loaded, which makes handleClick and trackImpression return early.
     */
    var requestAd: RequestAdQuery.RequestAd? = null
        private set
    val creativeId: String
        get() = StringUtils.nullToEmpty(requestAd?.id)
    /**
     * A missing width or height becomes 0.0, so a creativeSize with w=320 and no h gives
     * CreativeSize(320.0, 0.0).
     */
    val creativeSize: CreativeSize
        get() {
            val w = requestAd?.creativeSize?.w ?: 0.0
            val h = requestAd?.creativeSize?.h ?: 0.0
            return CreativeSize(w = w, h = h)
        }

    /**
     * Set only when the creative opens a link; until then destinationURL is empty.
     */
    private var destinationUrl: String? = null
    val destinationURL: String
        get() = destinationUrl.orEmpty()

    /**
     * Creative ids whose impression was already reported, so trackImpression sends AD_IMPR once
     * per id for the life of this view, even if the same ad is loaded again.
     */
    private val impressionMap = hashMapOf<String, Boolean>()

    private val extras = hashMapOf<String, Any>()

    /**
     * Clearing the reference first makes any sendMetric still queued on the UI thread find no
     * parent and do nothing.
     */
    override fun destroy() {
        parentRef.clear()
        super.destroy()
    }

    override fun createMraidController(): MraidController {
        return AdropBannerController(this)
    }

    /**
     * Saves the current ad under the unit id, so the next loadAd for that unit reuses it instead
     * of making a request.
     */
    fun storeOrientation() {
        AdropOrientationManager.store(unitId, requestAd)
    }

    /**
     * Checks run in order: country targeting, SDK initialization, then unit activity in
     * production. Each failure reports INVALID with its own error code and stops before any
     * request.
     */
    fun loadAd() {
        if (!AdropInternal.instance.countryTargeted) {
            // If Adrop did not target app country
            sendMetric(
                code = AdropMetricCode.INVALID,
                errorCode = AdropErrorCode.ERROR_CODE_NOT_TARGET_COUNTRY
            )
            return
        }

        try {
            // The value is not used; any exception while reading it is reported as
            // ERROR_CODE_INITIALIZE.
            AdropInternal.instance.context
        } catch (e: Exception) {
            sendMetric(
                code = AdropMetricCode.INVALID,
                errorCode = AdropErrorCode.ERROR_CODE_INITIALIZE
            )
            return
        }

        val adrop = AdropInternal.instance

        // Outside production this check is skipped, and unit ids containing PUBLIC_TEST_UNIT_ID
        // still load when the config is inactive.
        if (Adrop.isProduction() &&
            !adrop.config.active &&
            !unitId.contains("PUBLIC_TEST_UNIT_ID")
        ) {
            sendMetric(
                AdropMetricCode.INVALID,
                AdropErrorCode.ERROR_CODE_AD_INACTIVE
            )
            return
        }

        // A stored ad is used once. It is removed right away so the next load fetches from the
        // network. Its creative is loaded again, as the new view starts blank.
        if (AdropOrientationManager.isStored(unitId)) {
            requestAd = AdropOrientationManager.load(unitId)
            AdropOrientationManager.remove(unitId)
            sendMetric(
                AdropMetricCode.VALID
            )
            requestAd?.creative?.let { loadCreative(it) }
        } else {
            // The request runs off the UI thread and requestAd is assigned there; listener
            // callbacks reach the UI thread through sendMetric.
            adrop.backgroundThreadExecutor.launch {
                val response = adrop.api.requestAd(unitId, contextId)
                val ad = response.data?.data?.requestAd

                // A usable ad has an id and the banner format
                val valid = ad != null && !ad.id.isNullOrEmpty() && (ad.format ?: AdUnitFormat.NULL) == 1
                // Kept only when valid, so handleClick and trackImpression never act on an invalid
                // ad.
                requestAd = if (valid) ad else null

                // When response.error is null, an INVALID result is reported as
                // ERROR_CODE_AD_NO_FILL by sendMetric.
                sendMetric(
                    code = if (valid) AdropMetricCode.VALID else AdropMetricCode.INVALID,
                    errorCode = response.error
                )

                // The creative is loaded only for an ad reported VALID above.
                if (valid) {
                    (ad?.creative)?.let { loadCreative(it) }
                }
            }

            // Runs right after launching the request, before the response arrives, and only on the
            // network path, not when a stored ad is reused.
            adrop.config.onAdRequested()
        }
    }

    /**
     * Opens the destination unless the banner asks for custom click handling, then reports
     * AD_CLICK either way.
     */
    fun handleClick() {
        val requestAd = requestAd ?: return

        // useCustomClick wins; handleAdClickCustom is read only when useCustomClick is null, and
        // the result is false when both are null or the banner is gone.
        val useCustomClick = parent?.useCustomClick ?: parent?.handleAdClickCustom ?: false
        if (!useCustomClick) {
            val destinationURL = destinationURL
            // A browserTarget of 0 or null sends an ACTION_VIEW intent; if starting it throws, or
            // for any other target, UrlUtils.openUrl is used instead.
            if (requestAd.browserTarget ?: 0 == 0) {
                try {
                    val customTabsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(destinationURL)).apply {
                        // The view's context need not be an Activity, and starting an activity
                        // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(customTabsIntent)
                } catch (e: Exception) {
                    UrlUtils.openUrl(context, destinationURL)
                }
            } else {
                UrlUtils.openUrl(context, destinationURL)
            }
        }

        sendMetric(AdropMetricCode.AD_CLICK)
    }

    /**
     * Does nothing when there is no ad, the ad has no id, the unit id is empty, or this id was
     * already reported.
     */
    fun trackImpression() {
        val requestAd = requestAd ?: return
        val id = requestAd.id ?: return
        if (unitId.isEmpty() || impressionMap[id] == true) {
            return
        }

        impressionMap[id] = true

        sendMetric(AdropMetricCode.AD_IMPR)
    }

    /**
     * Each callback is posted to the UI thread and dropped if the banner or its listener is gone
     * by then; codes other than the four below send nothing.
     */
    fun sendMetric(code: AdropMetricCode, errorCode: AdropErrorCode? = null) {
        AdropInternal.instance.uiThreadExecutor.execute {
            val parent = parent ?: return@execute
            val listener = parent.listener ?: return@execute

            when (code) {
                AdropMetricCode.INVALID -> {
                    listener.onAdFailedToReceive(parent, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL)
                }
                AdropMetricCode.VALID -> {
                    listener.onAdReceived(parent)
                }
                AdropMetricCode.AD_CLICK -> {
                    listener.onAdClicked(parent)
                }
                AdropMetricCode.AD_IMPR -> {
                    listener.onAdImpression(parent)
                }
                else -> {}
            }
        }
    }

    /**
     * Builds the page from the configured template with the carousel script inlined before the
     * creative, then loads it on the UI thread with a fresh client.
     */
    fun loadCreative(creative: String) {
        val adrop = AdropInternal.instance
        val webViewClient = object : AdropWebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // After every page finish, this clears the root element's inline height when the
                // banner sets shouldAdjustHtmlStyle.
                val requireJS = parent?.shouldAdjustHtmlStyle ?: false
                if (requireJS) {
                    evaluateJavascript("javascript:(function() { document.documentElement.style.height = ''; })()", null)
                }
            }
        }
        // A link opened by the creative becomes the click destination
        webViewClient.listener = { url ->
            destinationUrl = url
            handleClick()
        }
        val htmlString = adrop.run {
            val context = context
            // Load Embla Carousel script
            val emblaCarouselScript = try {
                // If the raw resource cannot be read, the creative still loads without the script.
                context.resources.openRawResource(R.raw.embla_carousel).bufferedReader().use { it.readText() }
            } catch (ex: Exception) {
                ""
            }

            // Every occurrence of the placeholder is replaced; a template without it yields the
            // template unchanged, with no creative.
            config.htmlTemplate.replace(config.htmlPlaceholder, "<script>$emblaCarouselScript</script>$creative")
        }
        adrop.uiThreadExecutor.execute {
            // JavaScript is enabled before loading so the creative and carousel scripts run;
            // WebView calls like these must be made on the UI thread.
            settings.javaScriptEnabled = true
            setWebViewClient(webViewClient)
            loadDataWithBaseURL("https://banner.example", htmlString, "text/html", "UTF-8", "")
        }
    }
}
