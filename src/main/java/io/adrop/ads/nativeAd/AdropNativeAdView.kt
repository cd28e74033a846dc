/*
 * Binds an AdropNativeAd to child views that the caller supplies, and turns touches on them into
 * click reports and URL opens. Callers register views with the set…View methods, then call
 * setNativeAd. That call loads the images, installs touch listeners, moves the ad's host into the
 * media view and starts visibility watching. When the tracker reports the view as watched, a Timer
 * waits 500 ms and records the impression once per host, guarded by its loaded flag. In
 * entireClick mode, dispatchTouchEvent reports any tap shorter than the touch slop, and the
 * per-view handlers only forward to custom listeners.
 */
package io.adrop.ads.nativeAd

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.adrop.ads.AdropInternal
import io.adrop.ads.helper.ImageLoader
import io.adrop.ads.logger.SimpleLogger
import io.adrop.ads.model.AdropMetricCode
import java.util.Timer
import java.util.TimerTask
import kotlin.math.sqrt

class AdropNativeAdView(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(
    context,
    attrs
) {
    private val logger: SimpleLogger = SimpleLogger(AdropNativeAdView::class.java)
    private var iconView: View? = null
    private var headLineView: View? = null
    private var mediaView: AdropMediaView? = null
    private var advertiserView: View? = null
    private var callToActionView: View? = null
    private var iconClickListener: View.OnClickListener? = null
    private var headLineClickListener: View.OnClickListener? = null
    private var advertiserClickListener: View.OnClickListener? = null
    private var profileNameClickListener: View.OnClickListener? = null
    private var profileLogoClickListener: View.OnClickListener? = null
    private var profileNameView: View? = null
    private var profileLogoView: View? = null
    /**
     * Non-null only while an impression task is pending. This keeps repeated onWatched callbacks
     * from stacking timers.
     */
    private var impressionTimer: Timer? = null
    /**
     * Set only by setNativeAd. Read by dispatchTouchEvent and performClick, which treat null as
     * "no ad bound".
     */
    private var nativeAd: AdropNativeAd? = null
    /**
     * setMedia copies this into host.preventClick when setNativeAd runs, so it must be set before
     * binding for that copy to match.
     */
    private var entireClick: Boolean = false

    private val touchSlop: Int

    init {
        // Scaled for screen density. A gesture whose down and up points lie closer than this
        // counts as a tap in dispatchTouchEvent.
        this.touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    // Records the impression once, then stops the timer.
    private class ImpressionTimerTask(view: AdropNativeAdView, ad: AdropNativeAd) : TimerTask() {
        private val nativeAd: AdropNativeAd = ad
        private val adView = view

        /**
         * Runs on the Timer's own thread, not the UI thread.
         */
        override fun run() {
            val host = nativeAd.host
            // The flag lives on the host, so rebinding the same ad or re-watching the view never
            // sends a second impression.
            if (!host.loaded) {
                host.loaded = true
                host.ad?.let { ad ->
                    ad.id?.let { adId ->
                        val internalAPI = AdropInternal.api
                        // The network call goes to the internal background executor, while the
                        // metric is reported directly from the timer thread.
                        internalAPI.backgroundThreadExecutor.execute {
                            internalAPI.sendImpression(host, adId)
                        }
                        host.reportMetric(AdropMetricCode.AD_IMPR, null)
                    }
                }
            }
            // Clearing the field lets a later onWatched schedule a fresh task; the loaded flag
            // then makes that task a no-op.
            adView.impressionTimer?.cancel()
            adView.impressionTimer = null
        }
    }

    /**
     * These are recorded on ACTION_DOWN.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f

    /**
     * Bridges the visibility tracker to the impression timer for one bound ad.
     */
    private class WatchView(view: AdropNativeAdView, ad: AdropNativeAd) : ViewWatchListener.Listener
    {
        private val nativeAd: AdropNativeAd = ad
        private val adView = view

        override fun onWatched() {
            // If the tracker fires several times within 500 ms, only the first call schedules a
            // task.
            if (adView.impressionTimer == null) {
                adView.impressionTimer = Timer()
                adView.impressionTimer?.schedule(
                    ImpressionTimerTask(adView, nativeAd), 500
                )
            }
        }
    }

    /**
     * The touch listener returns true, so the icon's own click handling never runs. Clicks reach
     * handleClick on ACTION_UP only.
     */
    private fun setIcon(ad: AdropNativeAd) {
        if (iconView is ImageView) {
            ImageLoader.loadImage(iconView as ImageView, ad.icon)
        }
        this.iconView?.setOnTouchListener { view: View, event: MotionEvent ->
            handleClick(view, event, ad, iconClickListener)
            return@setOnTouchListener true
        }
    }

    /**
     * A non-ImageView is logged and ignored, leaving any earlier iconView in place, but the
     * listener is stored anyway. The lambda in setIcon reads the listener field at touch time, so
     * a later listener change applies without rebinding.
     */
    fun setIconView(view: View, listener: View.OnClickListener? = null) {
        if (view !is ImageView) {
            logger.log("${view} cannot be cast to ImageView")
        } else {
            iconView = view
        }
        iconClickListener = listener

    }

    private fun setHeadLine(ad: AdropNativeAd) {
        headLineView?.setOnTouchListener { view: View, event: MotionEvent ->
            handleClick(view, event, ad, headLineClickListener)
            return@setOnTouchListener true
        }
    }

    /**
     * Same rule as setIconView: the view must be a TextView, and the listener is stored even when
     * the view is rejected.
     */
    fun setHeadLineView(view: View, listener: View.OnClickListener? = null) {
        if (view !is TextView) {
            logger.log("${view} cannot be cast to TextView")
        } else {
            headLineView = view
        }
        headLineClickListener = listener
    }

    fun setBodyView(view: View) {
        if (view !is TextView) {
            logger.log("${view} cannot be cast to TextView")
        }
    }

    private fun setMedia(ad: AdropNativeAd) {
        if (ad.isDestroyed) {
            return
        }
        // A View can have only one parent, so addView would throw if the host were still attached
        // to an earlier media view.
        ad.host.parent?.let { parent ->
            (parent as ViewGroup).removeView(ad.host)
        }

        // With no media view registered, the host is left detached.
        this.mediaView?.run {
            removeAllViews()
            addView(ad.host)
        }

        ad.host.preventClick = this.entireClick
    }

    fun setMediaView(view: AdropMediaView) {
        mediaView = view
    }

    private fun setAdvertiser(ad: AdropNativeAd) {
        advertiserView?.setOnTouchListener { view: View, event: MotionEvent ->
            handleClick(view, event, ad, advertiserClickListener)
            return@setOnTouchListener true
        }
    }

    fun setAdvertiserView(view: View, listener: View.OnClickListener? = null) {
        if (view !is TextView) {
            logger.log("${view} cannot be cast to TextView")
        } else {
            advertiserView = view
        }
        advertiserClickListener = listener
    }

    private fun setCallToAction(ad: AdropNativeAd) {
        callToActionView?.setOnTouchListener setCallToActionClick@{ view, event ->
            handleClick(view, event, ad, null)
            // Returning false for a Button lets its own onTouchEvent run, so it keeps its pressed
            // state and any click listener. A plain TextView consumes the event.
            return@setCallToActionClick view !is Button
        }
    }

    fun setCallToActionView(view: View) {
        // Button extends TextView, so both kinds pass this check.
        if (view !is TextView) {
            logger.log("${view} cannot be cast to Button or TextView")
        } else {
            callToActionView = view
        }
    }

    /**
     * Follows the same steps as handleClick, but opens profile.link instead of destinationURL.
     */
    private fun setProfileLogo(ad: AdropNativeAd) {
        if (profileLogoView is ImageView) {
            ImageLoader.loadImage((profileLogoView as ImageView), ad.profile.displayLogo)
        }
        profileLogoView?.setOnTouchListener setProfileLogoClick@{ view, event ->
            val clickListener = profileLogoClickListener

            // Check if the MotionEvent is an ACTION_UP event
            if (event.action == MotionEvent.ACTION_UP) {
                // Check if the MotionEvent is within the bounds of the view
                val viewRect = Rect(0, 0, view.right - view.left, view.bottom - view.top)
                if (!viewRect.contains(event.x.toInt(), event.y.toInt())) {
                    return@setProfileLogoClick view !is Button
                }

                if (entireClick || clickListener != null) {
                    clickListener?.onClick(view)
                    return@setProfileLogoClick view !is Button
                }

                // If useCustomClick is set to false, handle the click
                if (!ad.useCustomClick) {
                    ad.host.handleClick()
                }

                val clickURL = ad.profile.link

                if (!ad.suppressOpenUrl) {
                    ad.host.openClickUrl(clickURL)
                }
            }
            return@setProfileLogoClick view !is Button
        }
    }

    /**
     * Unlike the other setters, this accepts any View type. The logo image is loaded only if the
     * view is an ImageView.
     */
    fun setProfileLogoView(view: View, listener: View.OnClickListener? = null) {
        profileLogoView = view
        profileLogoClickListener = listener
    }

    private fun setProfileName(ad: AdropNativeAd) {
        profileNameView?.setOnTouchListener setProfileNameClick@{ view, event ->
            val clickListener = profileNameClickListener

            // Check if the MotionEvent is an ACTION_UP event
            if (event.action == MotionEvent.ACTION_UP) {
                // Check if the MotionEvent is within the bounds of the view
                val viewRect = Rect(0, 0, view.right - view.left, view.bottom - view.top)
                if (!viewRect.contains(event.x.toInt(), event.y.toInt())) {
                    return@setProfileNameClick view !is Button
                }

                if (entireClick || clickListener != null) {
                    clickListener?.onClick(view)
                    return@setProfileNameClick view !is Button
                }

                // If useCustomClick is set to false, handle the click
                if (!ad.useCustomClick) {
                    ad.host.handleClick()
                }

                val clickURL = ad.profile.link

                if (!ad.suppressOpenUrl) {
                    ad.host.openClickUrl(clickURL)
                }
            }
            return@setProfileNameClick view !is Button
        }
    }

    /**
     * Accepts any View type. A custom listener takes the click in place of reporting and opening
     * profile.link.
     */
    fun setProfileNameView(view: View, listener: View.OnClickListener? = null) {
        profileNameView = view
        profileNameClickListener = listener
    }

    fun setEntireClick(s: Boolean) {
        entireClick = s
    }

    fun isEntireClick(): Boolean {
        return entireClick
    }

    /**
     * A destroyed ad is ignored, and any previous binding stays. Calling this again replaces every
     * touch listener and registers the view with the tracker again.
     */
    fun setNativeAd(ad: AdropNativeAd) {
        if (ad.isDestroyed) {
            return
        }

        nativeAd = ad
        setIcon(ad)
        setHeadLine(ad)
        setMedia(ad)
        setAdvertiser(ad)
        setCallToAction(ad)
        setProfileLogo(ad)
        setProfileName(ad)
        // Watching begins only after all views are wired, so the impression path sees a fully
        // bound ad.
        val visibilityTracker = AdropInternal.api.visibilityTracker
        visibilityTracker.watch(this, WatchView(this, ad))
    }

    fun destroy() {
        val visibilityTracker = AdropInternal.api.visibilityTracker
        // This stops new onWatched callbacks; an impression task that is already scheduled still
        // runs.
        visibilityTracker.unwatch(this)
        iconView = null
        headLineView = null
        mediaView = null
        advertiserView = null
        callToActionView = null
        iconClickListener = null
        headLineClickListener = null
        advertiserClickListener = null
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Passes straight through only when entireClick is off and a bound ad uses default click
        // handling. With no ad bound, the comparison is false, so taps are still tracked.
        if (!entireClick && nativeAd?.useCustomClick == false) {
            return super.dispatchTouchEvent(ev)
        }

        // A null event has a null action and matches neither branch.
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }

            MotionEvent.ACTION_UP -> {
                // In entireClick mode too, the click fires on release, before any child sees it,
                // so a scroll that starts on the ad is no click. Children still get the event, but
                // handleClick then leaves reporting to this call.
                var dx: Float = ev.x - downX
                var dy: Float = ev.y - downY
                // For example, down at (10,10) and up at (13,14) gives a distance of 5. With a
                // slop of 8 that counts as a tap; an up point 20 px away does not.
                var pressedDist: Float = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                if (pressedDist < touchSlop) {
                    performClick()
                }
            }
        }

        // Children receive every event whether or not a click was reported.
        return super.dispatchTouchEvent(ev)
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Reports the click even when the ad uses custom clicks, since dispatchTouchEvent reaches
        // this call in that mode too.
        nativeAd?.host?.handleClick()
        // Only entireClick mode opens a URL here, and it passes null as the URL.
        if (entireClick && nativeAd?.suppressOpenUrl != true) {
            nativeAd?.host?.openClickUrl(null)
        }
        return true
    }

    /**
     * Shared by the icon, headline, advertiser and call-to-action listeners. DOWN and MOVE events
     * are ignored.
     */
    fun handleClick(
        view: View,
        touchEvent: MotionEvent,
        ad: AdropNativeAd,
        listener: View.OnClickListener?
    ) {
        if (touchEvent.action == MotionEvent.ACTION_UP) {
            // The event coordinates are relative to the view, so the rect spans 0..width by
            // 0..height. For a 100×40 view, a release at (120,10) falls outside and is dropped, so
            // sliding off the view cancels the tap.
            val viewRect = Rect(0, 0, view.right - view.left, view.bottom - view.top)
            if (!viewRect.contains(touchEvent.x.toInt(), touchEvent.y.toInt())) {
                return
            }

            // When entireClick is on, performClick already reported this gesture on ACTION_UP.
            // Only the listener runs here, so the click is not counted twice; with no listener,
            // nothing happens.
            if (entireClick || listener != null) {
                listener?.onClick(view)
                return
            }

            // If useCustomClick is set to false, handle the click
            if (!ad.useCustomClick) {
                ad.host.handleClick()
            }

            val clickURL = ad.destinationURL

            if (!ad.suppressOpenUrl) {
                ad.host.openClickUrl(clickURL)
            }
        }
    }
}
