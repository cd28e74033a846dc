/*
 * Finishes a rewarded ad request. It clears the loading flag and stops early if the context has
 * been collected. It then caches a prepared, paused video player under the transaction id, checks
 * the returned ad, and stores it with VALID or clears it with INVALID.
 */
package io.adrop.ads.rewardedAd

import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import io.adrop.adrop_ads.graphql.RequestAdQuery
import io.adrop.ads.model.AdUnitFormat
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode

import unnamed.PlayerViewCache

internal class AdropRewardedAdLoadCallback(
    private val txId: String,
    private val context: Context,
    private val requestAd: RequestAdQuery.RequestAd?,
    private val impl: AdropRewardedAdImpl,
    private val url: String
): (AdropErrorCode?) -> Unit {

    override fun invoke(err: AdropErrorCode?) {
        // Cleared before the context check, so the flag resets even when the load is abandoned.
        impl.loading = false
        if (!AdropRewardedAdImpl.checkContext(impl, requestAd)) return
        // A view already cached for this transaction is reused rather than rebuilt.
        val videoView = PlayerViewCache.views[txId]
        if (videoView == null) {
            // With an empty transaction id or url no player is built, and a parse failure inside
            // runCatching skips it as well.
            if (txId.isNotEmpty() && url.isNotEmpty()) {
                // Prepare a paused player for the video creative ahead of showing it
                kotlin.runCatching { Uri.parse(url) }
                    .map { uri ->
                        val player = ExoPlayer.Builder(context).build()
                        val mediaItem = MediaItem.fromUri(uri)
                        player.setMediaItem(mediaItem)
                        player.prepare()
                        // The player is prepared now but stays paused until playWhenReady is set
                        // elsewhere.
                        player.playWhenReady = false
                        val exoPlayerView = PlayerView(context)
                        exoPlayerView.player = player
                        exoPlayerView.useController = false
                        PlayerViewCache.views[txId] = exoPlayerView
                    }
            }
        }

        var validAd = true
        if (requestAd == null || requestAd.id.isNullOrEmpty()) {
            validAd = false
        } else if (requestAd.format != (impl.ad?.adUnit?.format ?: AdUnitFormat.REWARDED).ordinal) {
            validAd = false
        }

        // On failure requestAd is cleared so show cannot use a stale ad, and a null err becomes
        // no-fill in dispatchMetric.
        if (validAd && err == null) {
            impl.requestAd = requestAd
            impl.reportMetric(AdropMetricCode.VALID, null)
        } else {
            impl.requestAd = null
            impl.reportMetric(AdropMetricCode.INVALID, err)
        }
    }
}
