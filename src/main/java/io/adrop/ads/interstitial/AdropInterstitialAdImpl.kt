/*
 * Connects one interstitial ad to three parties: the loading code, the full-screen
 * AdropInterstitialAdActivity and the app's AdropInterstitialAdListener. The load callback stores
 * requestAd, and launch then starts the activity, passing this object as a ResultReceiver along
 * with the creative, unit id and transaction id. The activity reports back through
 * onReceiveResult, which turns action codes into metrics, opens click URLs and queues impression
 * and click tasks on the background executor. dispatchMetric moves onto the UI executor, and
 * notifyListener forwards to the parent's listener. The parent and context are reached through
 * weak references, so nothing is delivered once either has been collected.
 */
package io.adrop.ads.interstitial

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

internal class AdropInterstitialAdImpl(
  internal val contextRef: WeakReference<Context>,
  private val unitId: String,
  internal val parentRef: WeakReference<AdropInterstitialAd>
) : ResultReceiver(Handler(Looper.getMainLooper())) {
  companion object {
    internal const val DEFAULT_VALUE = 0

    /**
     * Returns false once the context has been collected, and also removes the WebView that
     * AdropWebViewManager keeps under this ad's transaction id; callers then stop without
     * notifying anyone.
     */
    fun checkContext(impl: AdropInterstitialAdImpl, requestAd: RequestAdQuery.RequestAd?): Boolean {
      val context = impl.contextRef.get()

      if (context == null) {
        val txId = requestAd?.id ?: ""
        AdropWebViewManager.remove(txId)

        return false
      }

      return true
    }

    /**
     * Maps each metric to one listener callback and drops any other metric. If no error is given,
     * INVALID reports ERROR_CODE_AD_NO_FILL and OPEN_INVALID reports ERROR_CODE_INTERNAL. Nothing
     * is called when the parent ad or its listener is gone.
     */
    fun notifyListener(metricCode: AdropMetricCode, impl: AdropInterstitialAdImpl, errorCode: AdropErrorCode?) {
      when (metricCode) {
        AdropMetricCode.VALID -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdReceived(it)
          }
        }
        AdropMetricCode.INVALID -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdFailedToReceive(it, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL)
          }
        }
        AdropMetricCode.CLOSE -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdDidDismissFullScreen(it)
          }
        }
        AdropMetricCode.OPEN -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdDidPresentFullScreen(it)
          }
        }
        AdropMetricCode.OPEN_INVALID -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdFailedToShowFullScreen(it, errorCode ?: AdropErrorCode.ERROR_CODE_INTERNAL)
          }
        }
        AdropMetricCode.AD_IMPR -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdImpression(it)
          }
        }
        AdropMetricCode.AD_CLICK -> {
          impl.getInterstitialAd()?.let {
            impl.getListener()?.onAdClicked(it)
          }
        }
        else -> {}
      }
    }
  }

  /**
   * Set by the load callback on success and cleared on failure. Its id is the transaction id for
   * impression and click tasks, and its creative is what launch hands to the activity.
   */
  internal var requestAd: RequestAdQuery.RequestAd? = null

  internal var loading = false
  internal var loaded = false
  internal var clicked = false

  internal fun getInterstitialAd(): AdropInterstitialAd? {
    return parentRef.get()
  }

  internal fun getListener(): AdropInterstitialAdListener? {
    return getInterstitialAd()?.interstitialAdListener
  }

  /**
   * Runs on the main looper because the receiver was built with a main-thread Handler. Only result
   * code 1002 is handled; the action is read from the bundle, and unknown codes or actions are
   * ignored.
   */
  override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
    when (resultCode) {
      1002 -> {
        when (resultData?.getInt("Adrop_Interstitial_Action")) {
          2003 -> {
            dispatchMetric(AdropMetricCode.OPEN, null)
          }
          2002 -> {
            dispatchMetric(AdropMetricCode.CLOSE, null)
          }
          2001 -> {
            val openUrl = resultData?.getString("Adrop_Interstitial_Open_Url")

            // Without a transaction id, neither the URL is opened nor the click reported. If only
            // the context is gone, the URL is skipped but the click is still reported.
            requestAd?.id?.let { txId ->
              contextRef.get()?.let { context ->
                (openUrl ?: "").let { url ->
                  // Browser target 0 hands the URL to an external app first
                  when (requestAd?.browserTarget ?: 0) {
                    0 -> {
                      // startActivity throws when no app can handle ACTION_VIEW for the URL, and
                      // the catch then falls back to the in-app browser. NEW_TASK is needed
                      // because the context need not be an Activity.
                      try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                          .apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                          }
                        context.startActivity(intent)
                      } catch (e: Exception) {
                        UrlUtils.openInApp(context, url)
                      }
                    }
                    else -> {
                      UrlUtils.openInApp(context, url)
                    }
                  }
                }
              }

              // The click task and AD_CLICK are sent only while clicked is false.
              if (!clicked) {
                AdropInternal.getInstance().run {
                  backgroundThreadExecutor.launch(
                    ClickTask(this, this@AdropInterstitialAdImpl, txId)
                  )
                }
                dispatchMetric(AdropMetricCode.AD_CLICK, null)
              }
            }
          }
          2004 -> {
            dispatchMetric(AdropMetricCode.OPEN_INVALID, null)
          }
          2000 -> {
            // An impression is queued and reported only when the loaded ad has a transaction id.
            requestAd?.id?.let { txId ->
              AdropInternal.getInstance().run {
                backgroundThreadExecutor.launch(
                  ImpressionTask(this, this@AdropInterstitialAdImpl, txId)
                )
              }
              dispatchMetric(AdropMetricCode.AD_IMPR, null)
            }
          }
        }
      }
    }
  }

  /**
   * Posts onto uiThreadExecutor, so listener callbacks run there whatever thread called, such as
   * the load callback. errorCode is passed on only for INVALID and OPEN_INVALID.
   */
  internal fun dispatchMetric(metricCode: AdropMetricCode, errorCode: AdropErrorCode?) {
    AdropInternal.getInstance().uiThreadExecutor.execute {
      when (metricCode) {
        AdropMetricCode.VALID -> {
          notifyListener(AdropMetricCode.VALID, this, null)
        }
        AdropMetricCode.INVALID -> {
          notifyListener(AdropMetricCode.INVALID, this, errorCode)
        }
        AdropMetricCode.OPEN -> {
          notifyListener(AdropMetricCode.OPEN, this, null)
        }
        AdropMetricCode.OPEN_INVALID -> {
          notifyListener(AdropMetricCode.OPEN_INVALID, this, errorCode)
        }
        AdropMetricCode.CLOSE -> {
          notifyListener(AdropMetricCode.CLOSE, this, null)
        }
        AdropMetricCode.AD_IMPR -> {
          notifyListener(AdropMetricCode.AD_IMPR, this, null)
        }
        AdropMetricCode.AD_CLICK -> {
          notifyListener(AdropMetricCode.AD_CLICK, this, null)
        }
        else -> {}
      }
    }
  }

  /**
   * Assigning flags replaces any flags already on the intent. With no requestAd loaded, the
   * creative and transaction id extras are null.
   */
  internal fun launch(activity: Activity) {
    Intent(activity, AdropInterstitialAdActivity::class.java).apply {
      this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      this.putExtra("interstitial_result_receiver", this@AdropInterstitialAdImpl)
      this.putExtra("interstitial_web_data", this@AdropInterstitialAdImpl.requestAd?.creative)
      this.putExtra("interstitial_unit_id", this@AdropInterstitialAdImpl.unitId)
      this.putExtra("interstitial_tx_id", this@AdropInterstitialAdImpl.requestAd?.id)
    }.run {
      activity.startActivity(this)
    }
  }
}
