/*
 * Loads the splash ad on the background executor and hands it to the caller, then makes sure its
 * creative ends up in a file under the app's cache directory, named by the SHA-256 of the image
 * URL. A failed or empty answer yields null and no download, and a creative already on disk is not
 * fetched again. The download goes through the UI thread first, then back to the background
 * executor, so it starts only after whatever the UI thread had queued.
 */
package io.adrop.ads.splash

import android.content.Context
import io.adrop.ads.AdropInternal
import io.adrop.ads.logger.SimpleLogger
import java.io.File
import java.security.MessageDigest

/**
 * Asks the ad service for the unit's splash ad and keeps its creative in a cache file. The activity
 * shows only a creative that was cached before, so a newly received one is shown from the next start on.
 */
internal class AdropSplashAdImpl(context: Context, private val unitId: String, private val timeout: Long) {
    /**
     * Built with optString and optInt, so a missing field becomes an empty string or 0.
     */
    class SplashAd(val impressionUrl: String, val imageUrl: String, val displayDuration: Int)

    private val logger = SimpleLogger(AdropSplashAdImpl::class.java)
    /**
     * Inside the application's cache directory, which the system may clear; a missing file only
     * means the next load downloads it again.
     */
    private val cacheDir = File(context.applicationContext.cacheDir, "adrop_splash")

    /**
     * Calls onLoaded once, on a background thread, with the ad or null (none, an error, or no answer
     * within the timeout).
     */
    fun load(onLoaded: (SplashAd?) -> Unit) {
        val adrop = AdropInternal.getInstance()
        adrop.backgroundThreadExecutor.execute {
            val ad = try {
                adrop.api.fetchSplashAd(unitId, timeout)?.let {
                    SplashAd(it.optString("impressionUrl"), it.optString("imageUrl"), it.optInt("displayDuration"))
                }
            } catch (e: Exception) {
                logger.log("splash ad request failed. $e")
                null
            }
            onLoaded(ad)

            // A null ad gives an empty URL, which getCacheFile turns into null, ending the task.
            val imageUrl = ad?.imageUrl.orEmpty()
            val target = getCacheFile(imageUrl) ?: return@execute
            if (target.exists()) return@execute
            // Queued on the UI thread behind the activity's check of the cache, which it must not change.
            adrop.uiThreadExecutor.execute {
                adrop.backgroundThreadExecutor.execute {
                    try {
                        adrop.api.download(imageUrl, target)
                    } catch (e: Exception) {
                        logger.log("splash creative download failed. $e")
                    }
                }
            }
        }
    }

    fun getCacheFile(url: String): File? {
        if (url.isEmpty()) return null
        // The 32-byte digest is written as 64 lowercase hex digits, so the same URL always maps to
        // the same file; toByteArray uses UTF-8.
        val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(cacheDir, name)
    }
}
