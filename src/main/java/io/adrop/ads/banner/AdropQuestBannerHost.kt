/*
 * Hosts a quest banner's creative in a web view. `request` fetches an ad on the background
 * executor, stores it in `ad`, reports VALID or INVALID to the parent banner's listener and, when
 * the ad carries creative HTML, hands it to `loadAd`. `loadAd` wraps the creative in the
 * configured HTML template and attaches a client that tidies the page after load and routes
 * clicks. It then configures and loads the web view on the UI executor. Listener callbacks all
 * pass through `trackMetric`, and the parent banner is held weakly, so once it is gone callbacks
 * are dropped and requests use default values.
 */
package io.adrop.ads.banner

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import io.adrop.adrop_ads.graphql.RequestZingQuery
import io.adrop.ads.AdropInternal
import io.adrop.ads.helper.UrlUtils
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.model.AdropQuestBannerFormat
import io.adrop.ads.model.AdropQuestBannerFrom
import io.adrop.ads.webview.AdropWebView
import io.adrop.ads.webview.AdropWebViewClient
import io.adrop.ads.webview.AdropWebViewClientClickListener
import io.adrop.ads.webview.mraid.MraidController
import java.lang.ref.WeakReference

@SuppressLint("SetJavaScriptEnabled")
internal class AdropQuestBannerHost(
    context: Context,
    private val parentRef: WeakReference<AdropQuestBanner>,
) : AdropWebView(context, null) {
    constructor(context: Context, parent: AdropQuestBanner) : this(context, WeakReference(parent))

    /**
     * Null once the banner has been garbage-collected; every use below treats null as no banner.
     */
    private val parentBanner: AdropQuestBanner?
        get() = parentRef.get()

    /**
     * Written only by fetchCreative, and set to null when the response has no data, so a failed
     * refresh clears the previous ad.
     */
    var ad: RequestZingQuery.RequestZing? = null
        private set

    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * True once the current gesture has moved farther horizontally than vertically past the 10 px
     * threshold; reset on up or cancel.
     */
    private var isDragging = false

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                // Each new gesture first lets the parent intercept again, so a drag from an
                // earlier gesture does not keep blocking it.
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                    touchStartY = event.y
                    parent.requestDisallowInterceptTouchEvent(false)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(event.x - touchStartX)
                    val dy = Math.abs(event.y - touchStartY)
                    // Keep horizontal drags inside the web view once they start
                    if (dx > 10 || dy > 10) {
                        if (dx > dy) {
                            parent.requestDisallowInterceptTouchEvent(true)
                            isDragging = true
                        } else {
                            // On a mostly vertical move the parent stays blocked only if this
                            // gesture was already claimed horizontally. For example, dx=3, dy=12
                            // with no earlier horizontal move passes false and lets a scrolling
                            // parent take over, but after an earlier dx=15, dy=4 move it passes
                            // true.
                            parent.requestDisallowInterceptTouchEvent(isDragging)
                        }
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    isDragging = false
                }
            }
        }
        // The web view still gets every event; only the parent's interception is changed.
        return super.onTouchEvent(event)
    }

    private val attributes: HashMap<String, String> = hashMapOf()
    private val extras: HashMap<String, String> = hashMapOf()

    /**
     * Supplies the MRAID controller that the base web view uses for this host.
     */
    override fun createController(): MraidController {
        return AdropBannerController(this)
    }

    /**
     * Posts to the UI executor, so listener callbacks run there whichever thread calls this,
     * including the background coroutine in fetchCreative.
     */
    fun trackMetric(code: AdropMetricCode, errorCode: AdropErrorCode?) {
        val mainThreadExecutor = AdropInternal.instance.uiThreadExecutor
        mainThreadExecutor.execute {
            dispatchMetric(code, this, errorCode)
        }
    }

    fun request(onComplete: () -> Unit) {
        val internal = AdropInternal.instance
        internal.backgroundThreadExecutor.launch {
            fetchCreative(internal, onComplete)
        }
    }

    fun loadAd(html: String) {
        val client =
            object : AdropWebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Hide the feed header and lift the content width limit after page load
                    val js = "(function() {\n" +
                        "    const header = document.querySelector('#amazing-ap-proxy-feed-header')\n" +
                        "    header.style.display = 'none'\n" +
                        "    \n" +
                        "    const content = document.querySelector('#amazing-ap-proxy-feed-content')\n" +
                        "    content.style.maxWidth = 'unset'\n" +
                        "})()"
                    this@AdropQuestBannerHost.evaluateJavascript(js, null)
                }
            }
        client.setClickListener(
            object : AdropWebViewClientClickListener {
                override fun onUrlClicked(url: String) {
                    // Without a live parent banner the click takes the activity path.
                    val isInAppBrowser = parentBanner?.isInAppBrowser ?: false

                    if (isInAppBrowser) {
                        UrlUtils.openUrl(context, url)
                    } else {
                        val intent =
                            Intent(context, AdropQuestActivity::class.java).apply {
                                // Android requires this flag when starting an activity from a
                                // context that may not be an activity.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                putExtra("ADROP_QUEST_DESTINATION_URL", url)
                            }
                        context.startActivity(intent)
                    }

                    // Track click event
                    ad?.let { clickedAd ->
                        val internal = AdropInternal.instance
                        // A click is reported only when an ad is loaded; the API call runs in the
                        // background, while the listener hears of it through trackMetric.
                        internal.backgroundThreadExecutor.launch {
                            internal.api.click(clickedAd)
                        }
                        trackMetric(AdropMetricCode.AD_CLICK, null)
                    }
                }
            }
        )

        // Insert the creative into the HTML template
        val config = AdropInternal.instance.config
        // Only exact, case-sensitive matches of the placeholder are replaced; if the template
        // lacks it, the creative is not inserted.
        val modifiedHtml = config.htmlTemplate.replace(
            config.htmlPlaceholder,
            html,
            false
        )

        // Web view setup must run on the UI thread, and loadAd is called from the background
        // coroutine in fetchCreative.
        AdropInternal.instance.uiThreadExecutor.execute {
            setupWebView(this, client, modifiedHtml)
        }
    }

    internal companion object {
        private fun dispatchMetric(
            code: AdropMetricCode,
            host: AdropQuestBannerHost,
            errorCode: AdropErrorCode?,
        ) {
            // Metrics are dropped silently when the banner or its listener is gone.
            val banner = host.parentBanner ?: return
            val listener = banner.listener ?: return

            // Only these four codes reach the listener; any other code falls to the empty branch.
            when (code) {
                AdropMetricCode.VALID -> listener.onAdReceived(banner)

                AdropMetricCode.INVALID -> {
                    // An invalid result with no error from the API is reported as no fill.
                    val error = errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL
                    listener.onAdFailedToReceive(banner, error)
                }

                AdropMetricCode.AD_IMPRESSION -> listener.onAdImpression(banner)

                AdropMetricCode.AD_CLICK -> listener.onAdClicked(banner)

                else -> {}
            }
        }

        private fun setupWebView(host: AdropQuestBannerHost, client: AdropWebViewClient, html: String) {
            with(host.settings) {
                javaScriptEnabled = true
                // A fixed text zoom keeps the creative's layout independent of the system font
                // size.
                textZoom = 100
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
            }

            host.webViewClient = client

            host.overScrollMode = View.OVER_SCROLL_ALWAYS
            host.isVerticalScrollBarEnabled = false
            host.isHorizontalScrollBarEnabled = false
            // The creative is loaded as inline HTML with a fixed base URL, so relative references
            // in it resolve against that URL.
            host.loadDataWithBaseURL("https://sdk-host.example", html, "text/html", "UTF-8", "")
        }

        private suspend fun AdropQuestBannerHost.fetchCreative(
            internal: AdropInternal,
            onComplete: () -> Unit
        ) {
            val banner = parentBanner
            // The defaults let the request proceed after the banner is collected: FEED format, an
            // empty channel and HOME as the source.
            val format = banner?.format ?: AdropQuestBannerFormat.FEED
            val channel = banner?.channel ?: ""
            val from = banner?.from ?: AdropQuestBannerFrom.HOME

            val response = internal.api.requestZing(format, channel, from)
            val responseError = response.errorCode
            val gqlResponse = response.apolloResponse

            ad = gqlResponse?.data?.requestZing
            // onComplete runs in the background coroutine, before the listener hears VALID or
            // INVALID and before any creative loads.
            onComplete()

            // An ad with a null or empty id counts as invalid even when the response carried data.
            val isValid = this.ad != null && this.ad?.id?.isNotEmpty() == true
            val metricCode = if (isValid) AdropMetricCode.VALID else AdropMetricCode.INVALID
            this.trackMetric(metricCode, responseError)

            // Loading depends only on a creative being present, not on the validity check above.
            this.ad?.creative?.let { html ->
                this.loadAd(html)
            }
        }
    }
}
