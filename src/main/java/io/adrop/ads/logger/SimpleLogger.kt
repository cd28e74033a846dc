/*
 * Writes debug and error messages to logcat under a per-class tag, rebuilt on each call from the
 * class's simple name.
 */
package io.adrop.ads.logger

import android.util.Log

/**
 * Logs under the tag "Adrop::<simple class name>", the tag the SDK's own warnings use.
 */
class SimpleLogger(val clazz: Class<*>) {
    private val tag: String
        get() = "Adrop::${clazz.simpleName}"

    fun log(message: String) {
        Log.d(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }
}
