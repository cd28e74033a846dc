/*
 * Checks the splash flow: AdropSplashAdActivity asks the service for the unit's ad, shows a cached
 * creative, reports to the listener and moves on to MainActivity. listen() initializes the SDK for
 * each test and records every listener callback as a short string in events, so whole sequences
 * can be compared. start() holds the service's splash answer behind a latch until the activity has
 * resumed, and cachedAd() writes a creative into the SDK's cache file so it can be shown at once.
 */
package io.adrop.ads

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.splash.AdropSplashAd
import io.adrop.ads.splash.AdropSplashAdActivity
import io.adrop.ads.splash.AdropSplashAdImpl
import io.adrop.ads.splash.AdropSplashAdListener
import io.jalbelio.gcooter.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AdropSplashAdTest : AdropTestBase() {
    private val events = mutableListOf<String>()
    private lateinit var splashAd: AdropSplashAd
    /**
     * A getter, so the resource is read through the current test's application on each use.
     */
    private val unitId get() = app.getString(R.string.adrop_splash_ad_unit_id)

    @Before fun listen() {
        Adrop.initialize(app, false)
        splashAd = AdropSplashAd(app)
        splashAd.splashAdListener = object : AdropSplashAdListener {
            override fun onAdReceived(ad: AdropSplashAd) { events += "received" }
            override fun onAdFailedToReceive(ad: AdropSplashAd, errorCode: AdropErrorCode) { events += "failed $errorCode" }
            override fun onAdImpression(ad: AdropSplashAd) { events += "impression" }
            override fun onAdClose(ad: AdropSplashAd, userAction: Boolean) { events += "close" }
        }
    }

    /** Starts the activity; the stand-in answers the ad request only after the activity has resumed. */
    private fun start(intent: Intent? = null): AdropSplashAdActivity {
        val gate = CountDownLatch(1).also { service.splashGate = it }
        // Create through resume runs while the gate is shut; counting down only afterwards makes
        // the ad answer arrive after the activity has resumed.
        val controller = Robolectric.buildActivity(AdropSplashAdActivity::class.java, intent).create().start().postCreate(null).resume()
        gate.countDown()
        return controller.visible().get()
    }

    private fun nextScreen() = shadowOf(app).nextStartedActivity

    /** The unit's ad, its creative already in the SDK's cache. */
    private fun cachedAd(creativeId: String, displayDuration: Int) {
        service.splashAds[unitId] = FakeAdService.SplashAd(creativeId, FakeAdService.png(), displayDuration)
        // getCacheFile maps the creative's URL to its cache file; the parent directory is created
        // before the png bytes are written there.
        AdropSplashAdImpl(app, unitId, 0).getCacheFile("${service.baseUrl}/creative/$creativeId")!!
            .apply { parentFile!!.mkdirs() }.writeBytes(FakeAdService.png())
    }

    @Test fun firstStartCachesTheCreativeTheNextShowsItUntilItsClampedDisplayDuration() {
        // A display duration of 10_000 ms is configured; the shown ad is later required to stay
        // open at least 3000 ms.
        service.splashAds[unitId] = FakeAdService.SplashAd("c-1", FakeAdService.png(), 10_000)
        val first = start()
        // On a first start nothing is cached yet, so the listener sees no-fill then close,
        // MainActivity starts, and the creative is written under adrop_splash in the cache dir.
        waitUntil("next screen") { first.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals(listOf("failed ERROR_CODE_AD_NO_FILL", "close"), events)
        val cache = File(app.cacheDir, "adrop_splash")
        // A file without the .part suffix marks a finished download.
        waitUntil("creative cached") { cache.list()?.any { !it.endsWith(".part") } == true }

        events.clear()
        val shownAt = System.currentTimeMillis()
        val second = start()
        waitUntil("impression") { "impression" in events && service.received("/impression").isNotEmpty() }
        // At least 500 ms pass between start and the impression.
        assertTrue(System.currentTimeMillis() - shownAt >= 500)
        assertNotNull(second.findViewById<ImageView>(R.id.adrop_splash_ad_image).drawable)
        assertEquals("/impression?creativeId=c-1", service.received("/impression").single().path)
        assertFalse(second.isFinishing)
        waitUntil("close") { second.isFinishing }
        assertTrue(System.currentTimeMillis() - shownAt >= 3000)
        assertEquals(listOf("received", "impression", "close"), events)
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
    }

    @Test fun closeGoesOnAtOnce() {
        cachedAd("c-2", 3000)
        val activity = start()
        waitUntil("shown") { "received" in events }
        // close() finishes the activity and starts the next screen synchronously; idling
        // afterwards checks that close is reported only once.
        splashAd.close()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.count { it == "close" })
        assertTrue(splashAd.isClosed)
    }

    @Test fun startedFromAPushDeepLinkItShowsNothing() {
        cachedAd("c-3", 3000)
        val link = "app://ride/42"
        // The deep link resolves to MainActivity only because this resolver is registered.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; name = MainActivity::class.java.name }
        })
        // A link extra makes the splash forward to that link at once; the listener gets only close
        // and no /splash request is made.
        val activity = start(Intent(app, AdropSplashAdActivity::class.java).putExtra("link", link))
        assertTrue(activity.isFinishing)
        assertEquals(link, nextScreen().dataString)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("close"), events)
        assertTrue(service.received("/splash").isEmpty())
    }
}
