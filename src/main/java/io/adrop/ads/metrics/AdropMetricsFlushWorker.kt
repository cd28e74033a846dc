/*
 * Runs as a WorkManager job that flushes the recorded metrics through AdropInternal's api. A false
 * result from flushMetrics, or any exception on the way, asks WorkManager to retry the job later
 * with its backoff.
 */
package io.adrop.ads.metrics

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.adrop.ads.AdropInternal
import io.adrop.ads.logger.SimpleLogger

/**
 * Sends the metrics the SDK has recorded and not yet sent; tried again later when that fails.
 */
class AdropMetricsFlushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            if (AdropInternal.getInstance().api.flushMetrics()) Result.success() else Result.retry()
        } catch (e: Exception) {
            SimpleLogger(AdropMetricsFlushWorker::class.java).log("metrics flush failed. $e")
            Result.retry()
        }
    }
}
