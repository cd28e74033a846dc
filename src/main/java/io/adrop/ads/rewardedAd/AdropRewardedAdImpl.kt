/*
 * Connects a rewarded ad to its full-screen activity and turns the activity's reports into SDK
 * records and listener callbacks. show() puts this receiver, the loaded creative, the unit id and
 * the transaction id into the launch intent, so requestAd must already be set by the load
 * callback. The activity sends result code 1003 with an action number, and onReceiveResult maps
 * each action to a background impression or click record, a browser launch, a reward callback or a
 * metric. reportMetric defers each listener call to the UI executor through dispatchMetric, and
 * both context and parent are held weakly, so callbacks stop once either is gone.
 */
package io.adrop.ads.rewardedAd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import io.adrop.adrop_ads.graphql.RequestAdQuery
import io.adrop.ads.AdropInternal
import io.adrop.ads.helper.UrlUtils
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.webview.AdropWebViewManager

import java.lang.ref.WeakReference

/**
 * Built on a main-looper Handler, so onReceiveResult runs on the main thread; as a Parcelable
 * ResultReceiver it can travel inside the intent extras.
 */
internal class AdropRewardedAdImpl(
    private val contextRef: WeakReference<Context>,
    private val unitId: String,
    private val parentRef: WeakReference<AdropRewardedAd>,
) : ResultReceiver(Handler(Looper.getMainLooper())) {

    var loading = false
    var shown = false

    var clicked = false

    /**
     * Set by the load callback on success and cleared on failure; show and onReceiveResult read
     * the creative, id and browser target from it.
     */
    var requestAd: RequestAdQuery.RequestAd? = null

    /**
     * Receives the type and amount sent with action 3005.
     */
    var rewardCallback: ((Int, Int) -> Unit)? = null

    /**
     * Resolved through the weak reference on every access; once the parent is collected, ad and
     * listener are both null and no callback fires.
     */
    val ad: AdropRewardedAd?
        get() = parentRef.get()
    val listener: AdropRewardedAdListener?
        get() = ad?.rewardedAdListener

    fun show(activity: Activity) {
        val intent = Intent(
            activity,
            AdropRewardedAdActivity::class.java
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Passing the receiver itself lets the activity send actions back into onReceiveResult.
        intent.putExtra("rewarded_result_receiver", this)
        intent.putExtra("rewarded_web_data", requestAd?.creative)
        intent.putExtra("rewarded_unit_id", unitId)
        intent.putExtra("rewarded_tx_id", requestAd?.id)
        activity.startActivity(intent)
    }

    fun reportMetric(
        metricCode: AdropMetricCode,
        errorCode: AdropErrorCode?
    ) {
        // dispatchMetric returns a lambda, so the listener call happens when the UI executor runs
        // it, not during this call.
        AdropInternal.getInstance().uiThreadExecutor.execute(
            dispatchMetric(metricCode, this, errorCode)
        )
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Any other result code is ignored, and an action number matching no branch does nothing.
        if (resultCode == 1003) {
            val actionType = resultData?.getInt("adrop_rewarded_action")
            if (actionType == 3002) {
                reportMetric(AdropMetricCode.CLOSE, null)
            } else if (actionType == 3000) {
                // An impression is recorded only when requestAd and its id are both present.
                requestAd?.let {
                    it.id?.let { id ->
                        val adropSdk = AdropInternal.getInstance()
                        adropSdk.backgroundThreadExecutor.launch(
                            recordImpression(adropSdk, this, id)
                        )
                        reportMetric(AdropMetricCode.AD_IMPR, null)
                    }
                }
            } else if (actionType == 3001) {
                val urlString = resultData!!.getString("adrop_rewarded_open_url")
                requestAd?.let {
                    it.id?.let { id ->
                        val context = contextRef.get()
                        // Without a context no URL is opened, but the click is still recorded
                        // below.
                        if (context != null) {
                            // A browser target of 0 (or none) opens the URL with a VIEW intent, UrlUtils handles the rest
                            if ((it.browserTarget ?: 0) == 0) {
                                try {
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(urlString ?: "")
                                    )
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                } catch (exception: Exception) {
                                    UrlUtils.launchExternalBrowser(context, urlString ?: "")
                                }
                            } else {
                                UrlUtils.launchExternalBrowser(context, urlString ?: "")
                            }
                        }
                        // The click record and AD_CLICK are sent only while clicked is false.
                        if (!this.clicked) {
                            val adropSdk = AdropInternal.getInstance()
                            adropSdk.backgroundThreadExecutor.launch(
                                recordClick(adropSdk, this, id)
                            )
                            reportMetric(AdropMetricCode.AD_CLICK, null)
                        }
                    }
                }
            } else if (actionType == 3004) {
                reportMetric(AdropMetricCode.OPEN_INVALID, null)
            } else if (actionType == 3003) {
                reportMetric(AdropMetricCode.OPEN, null)
            } else if (actionType == 3005) {
                // Missing keys read as 0 from the Bundle; no metric is reported for a reward.
                val type = resultData!!.getInt("adrop_rewarded_earn_type")
                val amount = resultData.getInt("adrop_rewarded_earn_amount")
                rewardCallback?.invoke(type, amount)
            }
        }
    }

    companion object {
        /**
         * Returns false when the context is gone and releases the web view stored under the ad's
         * id.
         */
        fun checkContext(impl: AdropRewardedAdImpl, data: RequestAdQuery.RequestAd?): Boolean {
            val ctx = impl.contextRef.get()
            return if (ctx == null) {
                AdropWebViewManager.release(data?.id ?: "")
                false
            } else true
        }

        /**
         * The ad and listener are looked up when the lambda runs. For example, INVALID with a null
         * errorCode reports ERROR_CODE_AD_NO_FILL, while OPEN_INVALID falls back to
         * ERROR_CODE_INTERNAL. Other codes do nothing.
         */
        fun dispatchMetric(
            metricCode: AdropMetricCode,
            impl: AdropRewardedAdImpl,
            errorCode: AdropErrorCode?
        ): () -> Unit = {
            when (metricCode) {
                AdropMetricCode.VALID -> {
                    impl.ad?.let { ad -> impl.listener?.onAdReceived(ad) }
                }

                AdropMetricCode.INVALID -> {
                    impl.ad?.let { ad ->
                        impl.listener?.onAdFailedToReceive(
                            ad,
                            errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL
                        )
                    }
                }

                AdropMetricCode.CLOSE -> {
                    impl.ad?.let { ad -> impl.listener?.onAdDidDismissFullScreen(ad) }
                }

                AdropMetricCode.OPEN -> {
                    impl.ad?.let { ad -> impl.listener?.onAdDidPresentFullScreen(ad) }
                }

                AdropMetricCode.OPEN_INVALID -> {
                    impl.ad?.let { ad ->
                        impl.listener?.onAdFailedToShowFullScreen(
                            ad,
                            errorCode ?: AdropErrorCode.ERROR_CODE_INTERNAL
                        )
                    }
                }

                AdropMetricCode.AD_IMPR -> {
                    impl.ad?.let { ad -> impl.listener?.onAdImpression(ad) }
                }

                AdropMetricCode.AD_CLICK -> {
                    impl.ad?.let { ad -> impl.listener?.onAdClicked(ad) }
                }

                else -> {
                }
            }
        }
    }
}
