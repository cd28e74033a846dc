/*
 * The ad SDK's example (README): `mvn -q test -Dtest=AdropExample`. Runs under Robolectric against the
 * stand-in ad service (stubs/host/io/adrop/ads/FakeAdService.kt) and uses the SDK as the app would:
 * initialize, setUID, openQuest, handleDeepLink, two starts of the splash ad screen (the first caches the
 * creative, the second shows it) and the app's stop. Prints what the listener, the started activities and
 * the stand-in received.
 */
package io.adrop.ads

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.network.AdropApi
import io.adrop.ads.splash.AdropSplashAd
import io.adrop.ads.splash.AdropSplashAdActivity
import io.adrop.ads.splash.AdropSplashAdListener
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AdropExample {
    /**
     * A getter rather than a stored value, so it always returns the application Robolectric set up
     * for this test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reset before each start of the splash screen, so heard reports times relative to that start.
     */
    private var shownAt = 0L

    @Test fun run() {
        // use closes the service when the block ends, even if a check inside it fails.
        FakeAdService().use { service ->
            AdropApi.baseUrl = service.baseUrl   // the SDK's one server setting, pointed at the stand-in
            // The keys match GetRemoteConfig's four fields, so the config the SDK receives has
            // every field filled.
            service.remoteConfig = mapOf("displayTag" to "<div>ad</div>", "displayTagMacro" to "<%= data.markup %>", "active" to true, "resAt" to 1_700_000_000_000L)
            val unitId = app.getString(R.string.adrop_splash_ad_unit_id)
            // Registered under the unit id the SDK reads from resources, so the splash screen asks
            // for exactly this entry.
            service.splashAds[unitId] = FakeAdService.SplashAd("creative-1", FakeAdService.png(), 1500)
            // what the app's host does: WorkManager and the startup provider (ProcessLifecycleOwner)
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            Robolectric.setupContentProvider(InitializationProvider::class.java, "io.jalbelio.gcooter.androidx-startup")

            println("> Adrop.initialize")
            Adrop.initialize(app, false)
            val prefs = app.getSharedPreferences("adrop_preferences", 0)
            // The config has been fetched and stored once adrop_lastConfigAt is nonzero.
            waitUntil { prefs.getLong("adrop_lastConfigAt", 0) > 0 }
            // toSortedMap gives the printed preferences a stable key order.
            println("  stored: " + prefs.all.toSortedMap())

            println("> Adrop.setUID(\"rider-42\")")
            Adrop.setUID("rider-42")
            // Waits until the service has recorded exactly two /graphql requests; any other count
            // keeps waiting until waitUntil times out.
            waitUntil { service.received("/graphql").size == 2 }
            println("  stored uid: " + prefs.getString("adrop_uid", null))

            println("> Adrop.openQuest(context, \"events\", \"spring\")")
            Adrop.openQuest(app, "events", "spring")
            printStarted()
            // Uri.encode escapes the landing URL so it travels as a single query value.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("app://open?adrop_landing_url=" + Uri.encode("https://quest.adrop.io/events/summer")))
            println("> Adrop.handleDeepLink(${link.data}) = " + Adrop.handleDeepLink(link))
            printStarted()
            // The same call without the landing parameter, to print what handleDeepLink returns in
            // that case.
            println("> Adrop.handleDeepLink(app://open) = " + Adrop.handleDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse("app://open"))))

            AdropSplashAd(app).splashAdListener = object : AdropSplashAdListener {
                override fun onAdReceived(ad: AdropSplashAd) = heard("onAdReceived")
                override fun onAdFailedToReceive(ad: AdropSplashAd, errorCode: AdropErrorCode) = heard("onAdFailedToReceive $errorCode")
                override fun onAdImpression(ad: AdropSplashAd) = heard("onAdImpression")
                override fun onAdClose(ad: AdropSplashAd, userAction: Boolean) = heard("onAdClose userAction=$userAction")
            }
            for (start in 1..2) {
                println("> start AdropSplashAdActivity ($start)")
                // A new latch for each start, handed to the service so that the ad reply waits for
                // countDown below.
                val gate = CountDownLatch(1).also { service.splashGate = it }
                shownAt = System.currentTimeMillis()
                // Drives the activity through create, start, postCreate and resume before the gate
                // opens.
                val screen = Robolectric.buildActivity(AdropSplashAdActivity::class.java).create().start().postCreate(null).resume()
                gate.countDown()   // the stand-in answers the ad request once the screen has resumed
                screen.visible()
                // Waits for the activity to finish itself, then prints the activities it started.
                waitUntil { screen.get().isFinishing }
                printStarted()
                screen.pause().stop().destroy()
                if (start == 1) {
                    // Waits for a cached file whose name lacks the .part suffix; single() below
                    // then requires exactly one file.
                    waitUntil { File(app.cacheDir, "adrop_splash").list()?.any { !it.endsWith(".part") } == true }
                    println("  creative cached: " + File(app.cacheDir, "adrop_splash").list()!!.single())
                }
            }

            println("> the app goes to the background")
            // One second of main-looper time after the screens are destroyed, before the stored
            // metrics are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("  metrics left to send: " + prefs.getString("adrop_metrics", null))

            println("The stand-in ad service received:")
            service.received.forEach {
                if (it.path == "/graphql") {
                    // Only /graphql bodies are parsed as JSON, to print the operation name and
                    // variables; other requests print as recorded.
                    val body = JSONObject(it.body)
                    println("  ${it.method} ${it.path} ${body.getString("operationName")} ${body.getJSONObject("variables")}")
                } else {
                    println("  $it")
                }
            }
        }
    }

    private fun heard(what: String) = println("  listener: $what (${System.currentTimeMillis() - shownAt} ms after the start)")

    private fun printStarted() {
        // Drains every recorded started intent until none remain, so each call prints only what
        // was started since the previous one; the list is reversed before printing.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach {
            println("  started ${it.component?.className ?: it.action}" +
                (it.getStringExtra("ADROP_QUEST_DESTINATION_URL")?.let { url -> " $url" } ?: "") +
                (it.data?.let { data -> " $data" } ?: ""))
        }
    }

    /**
     * Polls every 10 ms and idles the main looper between checks, so posted callbacks can satisfy
     * the condition; after 10 s of wall-clock time it fails with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
