/*
 * Base for the SDK tests: before each, it clears AdropInternal's static instance field by
 * reflection, starts a new FakeAdService and points AdropApi.baseUrl at it, and after each it
 * closes that service.
 */
package io.adrop.ads

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import io.adrop.ads.network.AdropApi
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test: a fresh SDK (its singleton dropped) pointed at a fresh stand-in ad service. */
abstract class AdropTestBase {
    lateinit var service: FakeAdService
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("adrop_preferences", 0)

    @Before fun freshSdk() {
        AdropInternal::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        service = FakeAdService()
        AdropApi.baseUrl = service.baseUrl
    }

    @After fun stopService() = service.close()

    /** Runs the main looper until the condition holds (the SDK works on background threads too). */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls every 10 ms, idling the main looper so posted callbacks run, and fails with the
        // given label after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
