/*
 * Small string helpers: Base64 of a string's UTF-8 bytes without line breaks, and the creativeId
 * query parameter of an impression URL.
 */
package io.adrop.ads.helper

import android.net.Uri
import android.util.Base64

internal object StringUtils {
    /**
     * Base64 of the UTF-8 bytes, on one line.
     */
    fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * The ad service names the creative in its impression URL's `creativeId` parameter; empty when
     * there is none.
     */
    fun parseCreativeId(impressionUrl: String): String = try {
        // A missing parameter gives null, turned into an empty string; an opaque URI such as
        // mailto:x makes getQueryParameter throw, which also ends in an empty string.
        Uri.parse(impressionUrl).getQueryParameter("creativeId").orEmpty()
    } catch (_: Exception) {
        ""
    }
}
