/*
 * Reads the JVM's default locale on every access rather than caching it, so each read sees the
 * current setting.
 */
package io.adrop.ads.helper

import java.util.Locale

internal object Device {
    /**
     * The device's current locale; its country decides the SDK's country targeting.
     */
    val locale: Locale
        get() = Locale.getDefault()
}
