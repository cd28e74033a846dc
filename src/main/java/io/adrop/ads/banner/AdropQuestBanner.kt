/*
 * Builds a quest banner from a channel and a format. A non-feed banner shows only an
 * AdropQuestBannerHost, while a feed banner stacks a WebView above that host in a vertical
 * wrapper. load checks the target country and SDK initialization, then has the host request an ad,
 * and the request callback renders the feed creative into the web view from the configured
 * template. A process-wide lifecycle observer repeats that rendering and reloads the host's last
 * creative on every app resume until destroy removes it. For an impression, the wrapper or host
 * must stay at visible index 0 for 500 ms before the host's onImpression runs.
 */
package io.adrop.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.adrop.ads.AdropInternal
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.model.AdropQuestBannerFormat
import io.adrop.ads.model.AdropQuestBannerFrom
import io.adrop.ads.webview.AdropWebViewClient
import java.util.Timer
import java.util.TimerTask

class AdropQuestBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AdropBanner(context, attrs) {

    /**
     * Only this constructor builds the view tree, so banners made with the other constructors keep
     * questHost null and load just registers the observer. format is assigned before isFeed is
     * read, because isFeed picks the layout. Any exception while building is ignored.
     */
    constructor(
        context: Context,
        channel: String,
        format: AdropQuestBannerFormat,
    ) : this(context) {
        this.format = format
        this.channel = channel

        try {
            val group = AdropQuestBannerHost(context, this)
            questHost = group

            if (isFeed()) {
                val wrapper = LinearLayout(context)
                wrapper.orientation = LinearLayout.VERTICAL
                webView = WebView(context)
                wrapper.addView(
                    webView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    )
                )
                wrapper.addView(
                    group, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    )
                )
                addView(
                    wrapper, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                )

                watchView(wrapper)
            } else {
                addView(
                    group, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                )

                watchView(group)
            }

            registerLifecycleObserver()
        } catch (_: Exception) {
        }
    }

    override fun isInAppBrowser(): Boolean = false

    var format: AdropQuestBannerFormat = AdropQuestBannerFormat.FEED
        private set
    var channel: String = ""
        private set
    var from: AdropQuestBannerFrom = AdropQuestBannerFrom.HOME

    private var questHost: AdropQuestBannerHost? = null
    /**
     * Created only for the feed format. It stays null otherwise, which turns requestAd's web view
     * work into a no-op.
     */
    private var webView: WebView? = null

    private fun isFeed(): Boolean {
        return this.format == AdropQuestBannerFormat.FEED
    }

    /**
     * lastAd is cleared first, so a resume during the new request does not redisplay the old
     * creative. A non-target country or an uninitialized SDK reports an error and makes no
     * request. Otherwise tryAd runs before request, and request's callback renders the feed web
     * view.
     */
    override fun load() {
        registerLifecycleObserver()

        questHost?.apply {
            val callback = { requestAd() }
            lastAd = null

            if (!AdropInternal.instance.isTargetCountry) {
                reportError(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_NOT_TARGET_COUNTRY)
                return
            }

            try {
                AdropInternal.instance.checkInitialized()
            } catch (_: Exception) {
                reportError(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
                return
            }

            tryAd()
            request(callback)
        }
    }

    private fun requestAd() {
        // Does nothing until the host holds an ad with a creative, and never does anything for
        // non-feed formats.
        val creative = questHost?.ad?.creative ?: return

        if (!isFeed()) {
            return
        }

        val client = AdropInternal.instance

        // Settings, the client and the page load all touch the WebView, so they run on the UI
        // thread.
        client.uiThreadExecutor.execute {
            webView?.run {
                with(settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    textZoom = 100
                }

                webViewClient = object : AdropWebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)

                        // After the creative page loads, the element with the feed content id is
                        // hidden.
                        webView?.evaluateJavascript(
                            """
                            (function() {
                                const content = document.querySelector('#amazing-ap-proxy-feed-content')
                                content.style.display = 'none'
                            })()
                        """.trimIndent(), null
                        )
                    }
                }.apply {
                    listener = AdropQuestBannerWebViewListener(this@AdropQuestBanner)
                }

                // The creative replaces the configured placeholder in the template, so a template
                // holding one placeholder gets the creative HTML in its place. The https base URL
                // gives the page an origin for relative links and storage.
                loadDataWithBaseURL(
                    "https://sdkvendor.example",
                    client.config.template.replace(client.config.placeholder, creative),
                    "text/html",
                    "UTF-8",
                    ""
                )
            }
        }
    }

    /**
     * The observer is added on the UI thread, as Lifecycle.addObserver requires, and is kept in a
     * field so destroy can remove it.
     */
    private fun registerLifecycleObserver() {
        if (lifecycleObserverRegistered) {
            return
        }

        val client = AdropInternal.instance

        client.uiThreadExecutor.execute {
            lifecycleObserverRegistered = true

            val owner = ProcessLifecycleOwner.get()
            owner.lifecycle.addObserver(ActivityLifecycleObserver().also { lifecycleObserver = it })
        }
    }

    override fun destroy() {
        // The process lifecycle outlives the banner: it must not keep it and reload it on resume.
        lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleObserver = null
        super.destroy()
    }

    private inner class ActivityLifecycleObserver : DefaultLifecycleObserver {
        /**
         * Each app resume re-renders the feed web view from the current ad and has the host load
         * its last creative again.
         */
        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)

            requestAd()

            questHost?.run {
                this.lastAd?.creative?.let {
                    loadAd(it)
                }
            }
        }
    }

    private var lifecycleObserverRegistered = false
    private var lifecycleObserver: ActivityLifecycleObserver? = null

    private inner class AdropQuestBannerWebViewListener(
        adViewWithMetric: AdropBanner,
    ) : WeakReferenceAdViewWithMetricListener(adViewWithMetric) {}

    private fun watchView(group: ViewGroup) {
        val client = AdropInternal.instance
        client.visibilityTracker.watch(group, object : VisibilityListener {
            // Only visible index 0 starts the timer, and any other index stops it, so the view
            // must stay at index 0 for the whole delay.
            override fun onVisible(view: View, visibleIndex: Int) {
                if (visibleIndex != 0) {
                    stopImpressionTimer()
                    return
                }

                startImpressionTimer()
            }

            // Removal cancels any pending impression count.
            override fun onRemoved(view: View): Boolean {
                stopImpressionTimer()

                return true
            }
        })
    }

    private var impressionTimer: Timer? = null

    /**
     * A running timer is left alone, so repeated visible events do not push the 500 ms deadline
     * back. When the timer fires on its own thread, it clears itself before calling onImpression,
     * so a later visible event can start a new count.
     */
    private fun startImpressionTimer() {
        if (impressionTimer == null) {
            Timer().also { impressionTimer = it }.schedule(object : TimerTask() {
                override fun run() {
                    stopImpressionTimer()
                    questHost?.onImpression()
                }
            }, 500)
        }
    }

    /**
     * Cancelling drops a task that has not started yet; a task that is already running still calls
     * onImpression.
     */
    private fun stopImpressionTimer() {
        impressionTimer?.cancel()
        impressionTimer = null
    }
}
