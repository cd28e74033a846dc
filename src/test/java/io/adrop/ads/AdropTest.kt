/*
 * Checks the SDK's public entry points against FakeAdService: remote config sync into the adrop_
 * preferences, country targeting, UID and token-key handling, logging before initialize, quest
 * links and metric upload on app stop. configQueries() returns the recorded /graphql requests in
 * order, and variables(i) parses the variables object of the i-th, which is how the appKey and uid
 * sent are checked. Work on background threads is awaited with waitUntil.
 */
package io.adrop.ads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.adrop.ads.banner.AdropQuestActivity
import io.adrop.ads.helper.ImageLoader
import io.adrop.ads.model.AdropMetricCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Base64
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AdropTest : AdropTestBase() {
    private fun configQueries() = service.received("/graphql")
    private fun variables(i: Int) = JSONObject(configQueries()[i].body).getJSONObject("variables")
    private fun deepLink(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("app://open?$query"))

    @Test fun initializeSyncsTheRemoteConfigIntoThePreferences() {
        service.remoteConfig = mapOf("displayTag" to "<b>ad</b>", "displayTagMacro" to "<i>m</i>", "active" to false, "resAt" to 1L)
        Adrop.initialize(app, false)
        // adrop_lastConfigAt turns positive only once a sync has been stored, so it gates the
        // reads below.
        waitUntil("remote config") { prefs.getLong("adrop_lastConfigAt", 0) > 0 }
        assertEquals("<b>ad</b>", prefs.getString("adrop_displayTag", null))
        assertEquals("<i>m</i>", prefs.getString("adrop_displayTagMacro", null))
        assertFalse(prefs.getBoolean("adrop_active", true))
        assertEquals("APP_KEY", variables(0).getString("appKey"))
        // The generated uid is 26 characters from digits and capitals without I, L, O and U.
        assertTrue(Regex("[0-9A-HJKMNP-TV-Z]{26}").matches(variables(0).getString("uid")))
    }

    @Test fun countryTargeting() {
        val locale = Locale.getDefault()
        try {
            // The default locale is switched to Korea and restored in finally so later tests keep
            // theirs.
            Locale.setDefault(Locale.KOREA)
            // A list without KR leaves countryTargeted false; the second list matches although
            // written in lower case.
            Adrop.initialize(app, false, arrayOf("US", "JP"))
            assertFalse(AdropInternal.getInstance().countryTargeted)
            Adrop.initialize(app, false, arrayOf("jp", "kr"))
            assertTrue(AdropInternal.getInstance().countryTargeted)
            waitUntil("remote config") { configQueries().size == 1 }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test fun usageLimitErrorTurnsTheSdkInactiveOtherErrorsDoNot() {
        // The usage-limit error stores adrop_active false; a later sync, started by setUID, that
        // fails with another error sets it back to true.
        service.remoteConfigError = "ACCOUNT_USAGE_LIMIT_EXCEEDED"
        Adrop.initialize(app, false)
        waitUntil("inactive") { !prefs.getBoolean("adrop_active", true) }
        service.remoteConfigError = "INTERNAL_SERVER_ERROR"
        Adrop.setUID("u")
        waitUntil("active") { prefs.getBoolean("adrop_active", false) }
    }

    @Test fun setUidStoresTheEncodedUidClearsCustomPropertiesAndSyncsAgain() {
        Adrop.initialize(app, false)
        waitUntil("first sync") { configQueries().size == 1 }
        // commit() writes synchronously, so the property is in place before setUID clears it.
        prefs.edit().putString("CUSTOM_PROPERTY", "{\"a\":1}").commit()
        Adrop.setUID("user-7")
        val uid = prefs.getString("adrop_uid", null)!!
        // The stored uid is the Base64 of a JSON object holding the given id, and that same string
        // is sent in the next config query.
        assertEquals("{\"uid\":\"user-7\"}", String(Base64.getDecoder().decode(uid)))
        assertEquals("{}", prefs.getString("CUSTOM_PROPERTY", null))
        waitUntil("second sync") { configQueries().size == 2 }
        assertEquals(uid, variables(1).getString("uid"))
    }

    @Test fun beforeInitializeOnlyTheErrorIsLogged() {
        // Before initialize, setUID and handleDeepLink each log one error, store no preferences
        // and send no request.
        Adrop.setUID("user-7")
        assertFalse(Adrop.handleDeepLink(deepLink("adrop_landing_url=https%3A%2F%2Fquest.adrop.io%2Fc")))
        assertEquals(
            listOf("setUID function can only be used after calling initialize.", "handleDeepLink error: Adrop SDK is not initialized."),
            ShadowLog.getLogsForTag("Adrop::Adrop").filter { it.type == Log.ERROR }.map { it.msg })
        assertTrue(prefs.all.isEmpty())
        assertTrue(service.received.isEmpty())
    }

    @Test fun setTokenKeyLoadsTheAppKeyAndANewKeyGetsANewUid() {
        Adrop.initialize(app, false)
        val config = AdropInternal.getInstance().config
        val uid = prefs.getString("adrop_uid", null)
        // Clearing appKey shows setTokenKey reloading it; with the stored key unchanged the uid
        // stays the same.
        config.appKey = null
        Adrop.setTokenKey("token-without-entry")
        assertEquals("APP_KEY", config.appKey)
        assertEquals(uid, prefs.getString("adrop_uid", null))

        // A different stored adrop_appKey makes the next setTokenKey issue a new uid and reset
        // custom properties to an empty object.
        prefs.edit().putString("adrop_appKey", "OTHER_KEY").putString("CUSTOM_PROPERTY", "{\"a\":1}").commit()
        Adrop.setTokenKey("token-without-entry")
        assertNotEquals(uid, prefs.getString("adrop_uid", null))
        assertEquals("{}", prefs.getString("CUSTOM_PROPERTY", null))
    }

    @Test fun openQuestAndDeepLinksOpenTheQuestPage() {
        Adrop.initialize(app, false)
        // A path with or without a leading slash gives the same URL, and no path gives the channel
        // URL with a trailing slash.
        Adrop.openQuest(app, "ch", "event/1")
        Adrop.openQuest(app, "ch", "/event/1")
        Adrop.openQuest(app, "ch")
        assertTrue(Adrop.handleDeepLink(deepLink("adrop_landing_url=https%3A%2F%2Fquest.adrop.io%2Fch%2Fx")))
        assertFalse(Adrop.handleDeepLink(deepLink("other=1")))
        // The drained intents are reversed so they line up with the call order.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        assertEquals(
            listOf("https://quest.adrop.io/ch/event/1", "https://quest.adrop.io/ch/event/1", "https://quest.adrop.io/ch/", "https://quest.adrop.io/ch/x"),
            started.map { it.getStringExtra("ADROP_QUEST_DESTINATION_URL") })
        assertTrue(started.all { it.component?.className == AdropQuestActivity::class.java.name })
    }

    @Test fun appStopSendsTheRecordedMetricsAndKeepsThemWhenSendingFails() {
        // A synchronous executor makes WorkManager run enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // the app's startup provider, which Robolectric does not start: ProcessLifecycleOwner (and WorkManager, already set)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.jalbelio.gcooter.androidx-startup")
        Adrop.initialize(app, false)
        AdropInternal.getInstance().api.recordMetric(AdropMetricCode.IMPRESSION, "unit-1", "creative-1")
        val screen = Robolectric.buildActivity(Activity::class.java).setup()

        // The first stop meets a 500 from /metrics and the second a 200; both requests carry the
        // one recorded impression, so a failed send keeps the metric, and the successful one
        // leaves adrop_metrics as an empty array.
        service.metricsStatus = 500
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.restart().resume()
        service.metricsStatus = 200
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val sent = service.received("/metrics").map { JSONObject(it.body).getJSONArray("metrics") }
        assertEquals(2, sent.size)
        sent.forEach {
            assertEquals(1, it.length())
            assertEquals("IMPRESSION creative-1", it.getJSONObject(0).run { getString("code") + " " + getString("creativeId") })
        }
        assertEquals("[]", prefs.getString("adrop_metrics", null))
    }

    @Test fun imageDownloadCompletesWhenTheServerFails() {
        var done = false
        // The callback must run even when the server fails the creative URL.
        ImageLoader.downloadImage(app, "${service.baseUrl}/creative/none") { done = true }
        waitUntil("onComplete") { done }
    }
}
