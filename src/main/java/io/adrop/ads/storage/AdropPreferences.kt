/*
 * Wraps the private SharedPreferences file adrop_preferences, and every property reads its stored
 * value on each access. Unset keys fall back to defaults: uid an empty string, lastConfigAt 0,
 * active true and both display tags null. put writes through apply, so reads in this process see a
 * value at once while the disk write follows later.
 */
package io.adrop.ads.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's stored state, under the keys AdropConfig writes.
 */
internal class AdropPreferences(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("adrop_preferences", Context.MODE_PRIVATE)

    val uid: String
        get() = sharedPreferences.getString("adrop_uid", null) ?: ""

    val displayTag: String?
        get() = sharedPreferences.getString("adrop_displayTag", null)

    val displayTagMacro: String?
        get() = sharedPreferences.getString("adrop_displayTagMacro", null)

    val lastConfigAt: Long
        get() = sharedPreferences.getLong("adrop_lastConfigAt", 0L)

    val active: Boolean
        get() = sharedPreferences.getBoolean("adrop_active", true)

    fun put(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }
}
