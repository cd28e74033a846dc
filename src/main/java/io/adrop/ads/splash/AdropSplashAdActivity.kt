/*
 * Shows a cached splash creative at launch, then forwards to a configured next activity. onCreate
 * reads the unit id, request timeout and next-activity name from resources, may skip straight on
 * when a push-notification deep link is present, sets the layout and starts loading. The load
 * callback requires an impression URL and a cached image, schedules an impression task after 500
 * ms and a display timeout, then decodes and fades in the image. proceedToNext is the exit path:
 * it cancels both timers, starts the next activity with the incoming intent's action, data and
 * extras, reports CLOSE and finishes. Metrics reach metricCallback on the UI thread.
 */
package io.adrop.ads.splash

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.children
import io.adrop.ads.Adrop
import io.adrop.ads.AdropInternal
import io.adrop.ads.R
import io.adrop.ads.helper.StringUtils
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import java.util.Timer
import java.util.regex.Pattern

class AdropSplashAdActivity : AppCompatActivity() {
    private var impl: AdropSplashAdImpl? = null
    private var clickedClose = false
    private lateinit var imageView: ImageView
    private var nextActivityClassName: String? = null
    /**
     * Set by AdropSplashAd when it sees this activity created; while it is null, dispatched
     * metrics are dropped.
     */
    internal var metricCallback: ((AdropMetricCode, AdropErrorCode?, Boolean?) -> Unit)? = null
    var unitId = ""
        private set
    var creativeId = ""
        private set

    private var maxTimer: Timer? = null
    private var impressionUrl: String = ""
    private var impressionTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // On Android 12 and later the system splash screen is installed and removed as soon as it
        // exits, so the ad layout follows without its exit animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val splashScreen = installSplashScreen()
            splashScreen.setOnExitAnimationListener { provider -> provider.remove() }
        }

        unitId = resources.getString(R.string.adrop_splash_ad_unit_id)
        // An app-defined integer resource with this name wins over the library default. The value
        // is clamped to 500..3000 ms, so 200 becomes 500 and 5000 becomes 3000, and any lookup
        // failure yields 1000 ms.
        val timeout = try {
            val id = resources.getIdentifier("adrop_splash_ad_request_timeout", "integer", packageName)
            val v = if (id > 0) resources.getInteger(id) else resources.getInteger(R.integer.adrop_splash_ad_request_timeout)
            v.coerceIn(500, 3000).toLong()
        } catch (_: Exception) {
            1000L
        }

        impl = AdropSplashAdImpl(this, unitId, timeout)
        nextActivityClassName = resources.getString(R.string.adrop_splash_ad_next_activity)
        maxTimer = Timer()

        val skipClicked = resources.getBoolean(R.bool.adrop_splash_ad_skip_push_notification_clicked)
        val deepLinkUri = findDeepLinkUri()
        super.onCreate(savedInstanceState)
        // With the flag set and a deep link found in the launching intent, the ad is skipped and
        // proceedToNext forwards that link.
        if (skipClicked && deepLinkUri != null) {
            proceedToNext()
            return
        }
        if (AdropInternal.getInstance().countryTargeted) {
            // If reading api throws, the SDK is initialized here before the ad request.
            try {
                AdropInternal.getInstance().api
            } catch (_: Exception) {
                Adrop.initialize(application, true)
            }
        }
        // If the main layout fails to inflate, the fallback layout is used; loadAd runs in either
        // case.
        try {
            setContentView(R.layout.activity_adrop_splash_ad)
        } catch (_: Exception) {
            setContentView(R.layout.activity_adrop_splash_ad_fallback)
        } finally {
            loadAd()
        }
    }

    private fun findDeepLinkUri(): Uri? {
        // Matches text containing a scheme, "://" and a host with an optional path.
        val regex = Pattern.compile("([a-zA-Z][a-zA-Z\\d+-.]*://[\\w-]+(?:\\.[\\w-]+)*(?:/[\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?)")
        return try {
            // The first string extra that matches and that some activity can open with ACTION_VIEW
            // becomes the deep link. Non-string extras are ignored, and any exception yields null.
            intent?.extras?.keySet()?.firstNotNullOfOrNull {
                (intent?.extras?.get(it) as? String)
                    ?.takeIf { value ->
                        regex.matcher(value).find() && packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(value)), PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
                    }
                    ?.let { Uri.parse(it) }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun loadAd() {
        try {
            imageView = findViewById(R.id.adrop_splash_ad_image)
        } catch (_: Exception) {
            proceedToNext()
        }

        impl?.load { splashAd ->
            impressionUrl = splashAd?.impressionUrl.orEmpty()
            creativeId = splashAd?.let { StringUtils.parseCreativeId(it.impressionUrl) }.orEmpty()
            val imageUrl = splashAd?.imageUrl.orEmpty()
            // A missing ad duration defaults to 2000 ms before the resource fallback below.
            val maxDelay = splashAd?.displayDuration ?: 2000

            AdropInternal.getInstance().uiThreadExecutor.execute {
                // creative cached?
                if (impressionUrl.isEmpty() || impl?.let { it.getCacheFile(imageUrl)?.exists() != true } == true) {
                    reportMetric(AdropMetricCode.INVALID)
                    proceedToNext()
                    return@execute
                }

                if (impressionUrl.isNotEmpty()) {
                    // The impression fires only if the ad stays visible for 500 ms; onPause
                    // cancels the task and onResume reschedules it.
                    impressionTimer = Timer().also {
                        it.schedule(ImpressionTimerTask(this@AdropSplashAdActivity, impressionUrl), 500)
                    }
                }

                // A positive ad duration wins; otherwise an app-defined max timeout resource or
                // the library default is used. All are clamped to 500..3000 ms, so an ad duration
                // of 5000 gives 3000 ms.
                maxTimer?.schedule(DisplayTimeoutTask(this@AdropSplashAdActivity), try {
                    val maxDelayId = resources.getIdentifier("adrop_splash_ad_max_timeout", "integer", packageName)
                    val duration = if (maxDelay > 0) {
                        maxDelay
                    } else {
                        resources.getInteger(if (maxDelayId > 0) maxDelayId else R.integer.adrop_splash_ad_display_duration)
                    }
                    duration.coerceIn(500, 3000).toLong()
                } catch (_: Exception) {
                    2000L
                })

                showCreative(imageUrl)
            }
        }
    }

    override fun onPause() {
        impressionTimer?.cancel()
        impressionTimer = null
        super.onPause()
    }

    override fun onResume() {
        // Before the ad loads, impressionUrl is empty, so nothing is scheduled on the first
        // resume.
        if (impressionUrl.isNotEmpty()) {
            impressionTimer = Timer().also {
                it.schedule(ImpressionTimerTask(this@AdropSplashAdActivity, impressionUrl), 500)
            }
        }
        super.onResume()
    }

    override fun onDestroy() {
        // Left without proceedToNext (back pressed), the display timer still holds its thread.
        maxTimer?.cancel()
        maxTimer = null
        super.onDestroy()
    }

    private fun showCreative(file: String) {
        val target = impl?.getCacheFile(file)
        // With no cache file for this URL the splash ends at once with INVALID.
        if (target == null) {
            reportMetric(AdropMetricCode.INVALID)
            proceedToNext()
            return
        }
        try {
            val bitmap = target.inputStream().use { BitmapFactory.decodeStream(it) }
            imageView.setImageBitmap(bitmap)
            imageView.alpha = 0f
            // post runs layoutImage on a later pass of the UI loop, after the bitmap is set and
            // the image hidden for the fade-in.
            imageView.post(::layoutImage)
            reportMetric(AdropMetricCode.VALID)
        } catch (_: Exception) {
            reportMetric(AdropMetricCode.INVALID, AdropErrorCode.ERROR_CODE_INTERNAL)
        }
    }

    private fun layoutImage() {
        imageView.animate()
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(PathInterpolator(0.76f, 0.0f, 0.24f, 1.0f))
            .start()
        // 320:240 => 4:3
        val screenHorizontalMargin = (resources.displayMetrics.density * 24f).toInt()
        // The width is the screen minus 24 dp on each side, capped at 520 dp, and the height is at
        // most 4:3. For example, density 2 and 1080 px width give 1080 - 96 = 984 px wide and 738
        // px high.
        val imageWidth = (resources.displayMetrics.widthPixels - screenHorizontalMargin * 2)
            .coerceAtMost((resources.displayMetrics.density * 520f).toInt())
        val maxHeight = imageWidth * 3 / 4
        val contentView = findViewById<ViewGroup?>(android.R.id.content)
        val screenVerticalPadding = (resources.displayMetrics.density * 36f).toInt()
        var availHeight = resources.displayMetrics.heightPixels
        try {
            // The first other ImageView in the root layout has its height taken from the screen
            // height; the rest is halved and 36 dp is removed. For example, (2340 - 400) / 2 - 72
            // = 898, so 738 stays. Any failure keeps the full screen height.
            val rootView = contentView?.children?.first() as RelativeLayout
            for (w in rootView.children) {
                if (w is ImageView && w.id != imageView.id) {
                    availHeight -= w.layoutParams.height
                    availHeight = (availHeight / 2) - screenVerticalPadding
                    break
                }
            }
        } catch (_: Exception) {}
        // The image sits centered at the bottom of the parent and scales to fit the box without
        // cropping.
        imageView.layoutParams = RelativeLayout.LayoutParams(imageWidth, maxHeight.coerceAtMost(availHeight)).also {
            it.addRule(RelativeLayout.CENTER_HORIZONTAL)
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.requestLayout()
    }

    /**
     * The error code defaults to no fill and clicked to false.
     */
    private fun reportMetric(code: AdropMetricCode, errorCode: AdropErrorCode = AdropErrorCode.ERROR_CODE_AD_NO_FILL, clicked: Boolean = false) {
        dispatchMetric(code, errorCode, clicked)
    }

    private fun dispatchMetric(code: AdropMetricCode, errorCode: AdropErrorCode, clicked: Boolean) {
        AdropInternal.getInstance().uiThreadExecutor.execute {
            metricCallback?.invoke(code, errorCode, clicked)
        }
    }

    internal fun proceedToNext() {
        // Once finish has run, repeated calls from close or the display timeout return here, so
        // the next activity is started and CLOSE reported only once.
        if (isFinishing || isDestroyed) {
            return
        }
        maxTimer?.cancel()
        maxTimer = null
        impressionTimer?.cancel()
        impressionTimer = null
        nextActivityClassName?.let {
            // The incoming intent's data, or a deep link found in its extras, is passed on so the
            // next activity can open a push-notification link.
            Intent(this, Class.forName(it)).apply {
                action = intent?.action
                data = intent?.data ?: findDeepLinkUri()
                putExtras(intent)
                // CLEAR_TOP removes activities above an existing instance of the target in the
                // task.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }.also {
                startActivity(it)
            }
        }
        reportMetric(AdropMetricCode.CLOSE, clicked = clickedClose)
        finish()
    }
}
