/*
 * Runs on the Timer's thread and reads unitId and creativeId from the activity there. It then
 * records the metric and sends the impression URL on the background executor, and separately calls
 * the activity's metricCallback on the main thread. The callback does not wait for the network and
 * still runs when sending fails.
 */
package io.adrop.ads.splash

import io.adrop.ads.AdropInternal
import io.adrop.ads.logger.SimpleLogger
import io.adrop.ads.model.AdropMetricCode
import java.util.TimerTask

/**
 * Runs once the creative has been on screen for 500 ms: records the impression for the ad service
 * (its impression URL now, the metric at the next flush) and reports it to the AdropSplashAd.
 */
internal class ImpressionTimerTask(
    private val activity: AdropSplashAdActivity,
    private val impressionUrl: String,
) : TimerTask() {
    override fun run() {
        val adrop = AdropInternal.getInstance()
        val unitId = activity.unitId
        val creativeId = activity.creativeId
        adrop.backgroundThreadExecutor.execute {
            try {
                // Recorded first, so the metric stays stored even if sending the impression URL
                // then throws; a throw here skips the send.
                adrop.api.recordMetric(AdropMetricCode.IMPRESSION, unitId, creativeId)
                adrop.api.sendImpression(impressionUrl)
            } catch (e: Exception) {
                SimpleLogger(ImpressionTimerTask::class.java).log("impression failed. $e")
            }
        }
        adrop.uiThreadExecutor.execute {
            // Only the code is passed, with the two other arguments null; nothing is called while
            // metricCallback is null.
            activity.metricCallback?.invoke(AdropMetricCode.IMPRESSION, null, null)
        }
    }
}
