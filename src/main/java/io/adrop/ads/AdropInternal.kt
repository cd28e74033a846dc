/*
 * Process-wide holder for the SDK's shared state, created once through a double-checked lazy
 * singleton. The executors, config, API client and visibility tracker are each built lazily on
 * first access. Config depends on the context, so the context must be assigned before config is
 * first read. isCountryTargeted decides whether initialize activates the SDK for the device's
 * country.
 */
package io.adrop.ads

import android.app.Application
import android.util.Log
import io.adrop.ads.core.AdropConfig
import io.adrop.ads.helper.Device
import io.adrop.ads.helper.VisibilityTracker
import io.adrop.ads.helper.executors.BackgroundThreadExecutor
import io.adrop.ads.helper.executors.UiThreadExecutor
import io.adrop.ads.logger.SimpleLogger
import io.adrop.ads.network.AdropApi

class AdropInternal private constructor() {
    companion object {
        /**
         * Volatile makes the instance written inside the synchronized block visible to threads
         * that take the unlocked fast path.
         */
        @Volatile
        private var instance: AdropInternal? = null

        fun getInstance(): AdropInternal {
            return instance ?: synchronized(this) {
                instance ?: AdropInternal().also { instance = it }
            }
        }

        fun isCountryTargeted(targetCountries: Array<String>): Boolean {
            // An empty list means there is no country restriction.
            if (targetCountries.isEmpty()) {
                return true
            }

            // If the locale can't be read, an empty country is used. It matches no code in a
            // non-empty list, so the SDK stays off.
            val currentCountry = try {
                Device.locale.country
            } catch (_: Exception) {
                ""
            }

            // Targets are uppercased before matching the locale country, so ["kr"] matches a
            // locale country of "KR".
            val isTargeted = targetCountries.map { it.uppercase() }.contains(currentCountry)
            if (!isTargeted) {
                val logger = SimpleLogger(AdropInternal::class.java)
                if (!Adrop.isProduction) {
                    Log.w(
                        "Adrop::${logger.clazz.simpleName}",
                        "Adrop deactivated. currentCountry: $currentCountry"
                    )
                }
            }

            return isTargeted
        }
    }

    /**
     * Set only by initialize, and only for a targeted country. Reading it before then throws.
     */
    lateinit var context: Application

    val uiThreadExecutor: UiThreadExecutor by lazy {
        UiThreadExecutor()
    }

    val backgroundThreadExecutor: BackgroundThreadExecutor by lazy {
        BackgroundThreadExecutor()
    }

    val config: AdropConfig by lazy {
        AdropConfig(this.context)
    }

    val api: AdropApi by lazy {
        AdropApi()
    }

    /**
     * 광고 노출 추적에 공용으로 사용하는 트래커
     */
    val visibilityTracker: VisibilityTracker by lazy {
        VisibilityTracker(uiThreadExecutor)
    }

    /**
     * Stays true until initialize stores the result of the targeting check.
     */
    var countryTargeted = true
}
