/*
 * Holds this SDK's persisted settings (user id, display tag templates, active flag and last fetch
 * time) and keeps them in step with preferences and a remote config fetch. The constructor seeds
 * each field from preferences through the same setters used later, so a missing stored template
 * falls back to the built-in default. Setters write to preferences only when a value actually
 * changes. loadAppKey reads the key from a bundled asset and mints a new ULID user id when that
 * key differs from the stored one. syncRemoteConfig and refreshIfStale pull remote values on a
 * background executor.
 */
package io.adrop.ads.core

import android.app.Application
import android.text.TextUtils
import io.adrop.adrop_ads.graphql.GetRemoteConfigQuery
import io.adrop.ads.AdropInternal
import io.adrop.ads.helper.ULID
import io.adrop.ads.logger.SimpleLogger
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.storage.AdropPreferences
import org.json.JSONObject
import kotlin.random.Random

class AdropConfig(context: Application) {
    private val logger = SimpleLogger(clazz = AdropConfig::class.java)
    private val preferences = AdropPreferences(context)
    val sdkVersion by lazy { "1.3.16" }
    /**
     * Epoch millis of the last completed remote fetch; 0 means never fetched, so the first
     * refreshIfStale call syncs.
     */
    private var lastConfigAt = 0L

    private var uid = ""
    private var displayTag = ""
    private var displayTagMacro = ""
    private var active = true

    var appKey: String? = null

    /**
     * Fields start empty, so any non-empty stored string passes its setter's change check and is
     * written back to preferences.
     */
    init {
        setUid(preferences.uid)
        setDisplayTag(preferences.displayTag ?: INIT_DISPLAY_TAG)
        setDisplayTagMacro(preferences.displayTagMacro ?: INIT_DISPLAY_TAG_MACRO)
        setLastConfigAt(preferences.lastConfigAt)
        setActive(preferences.active)
    }

    fun refreshIfStale() {
        // Example: a fetch at 10:00 with now at 10:29 gives 29 min, below 30, so nothing happens;
        // from 10:30 a sync is queued.
        val timeSinceLastFetch = System.currentTimeMillis() - lastConfigAt
        val refreshAfter = 30 * 60 * 1000 // 30 minutes in millis
        if (timeSinceLastFetch < refreshAfter) return
        syncRemoteConfig()
    }

    fun setDisplayTag(tag: String) {
        // Empty tags are ignored, so a blank value cannot wipe the current template.
        if (tag.isNotEmpty() && tag != displayTag) {
            this.displayTag = tag
            preferences.put("adrop_displayTag", tag)
        }
    }

    fun setDisplayTagMacro(macro: String) {
        if (macro.isNotEmpty() && macro != displayTagMacro) {
            this.displayTagMacro = macro
            preferences.put("adrop_displayTagMacro", macro)
        }
    }

    fun setUid(value: String) {
        if (value.isNotEmpty() && value != uid) {
            uid = value
            preferences.put("adrop_uid", uid)
        }
    }

    fun changeUid(newUid: String) {
        if (newUid == uid) return
        setUid(newUid)
        // Switching user discards the stored custom properties and refetches config for the new
        // id.
        preferences.put("CUSTOM_PROPERTY", "{}")
        syncRemoteConfig()
    }

    fun loadAppKey(key: String?) {
        val context = AdropInternal.getInstance().context

        try {
            val jsonString = context.assets.open("adrop_service.json")
                .bufferedReader()
                .use { it.readText() }

            val json = JSONObject(jsonString)
            // Lookup order is the caller's key name if the JSON has it, then the "app_key" entry,
            // else null.
            appKey = if (!key.isNullOrBlank() && json.has(key)) {
                json.optString(key)
            } else if (json.has("app_key")) {
                json.optString("app_key")
            } else {
                logger.log("APP_KEY not found in adrop_service.json. Tried '$key' and fallback 'app_key'.")
                null
            }
        } catch (e: Exception) {
            // On a missing or malformed asset, appKey keeps whatever value it had before.
            logger.log("NOT_FOUND /project path/assets/adrop_service.json. $e")
        }

        // TextUtils.equals treats "" and null as different, so on a first run with no stored key a
        // fresh uid is generated. It is also regenerated when uid is empty or the app key changed,
        // and custom properties are reset with it.
        if ((uid.isEmpty() || !TextUtils.equals(
                appKey ?: "",
                preferences.sharedPreferences.getString("adrop_appKey", null)
            )) ) {
            setUid(newUlid())
            preferences.put("adrop_appKey", appKey ?: "")
            preferences.put("CUSTOM_PROPERTY", "{}")
        }
    }

    // Builds a 26-char ULID from the current time and 10 random bytes.
    private fun newUlid(): String {
        val time = System.currentTimeMillis()
        val entropy = Random.Default.nextBytes(10)
        // 281474976710655 is 2^48−1, the largest time that fits the 48 bits encoded below.
        if (time < 0L || time > 281474976710655L || entropy.size < 10) {
            throw IllegalArgumentException("Time is too long, or entropy is less than 10 bytes or null")
        }
        // Chars 0–9 encode the time most significant bits first, 5 bits per char; chars 10–25
        // encode the 80 entropy bits the same way.
        val chars = CharArray(26)
        val encoding = ULID.ENCODING_CHARS
        chars[0] = encoding[(time ushr 45).toInt() and 0x1f]
        chars[1] = encoding[(time ushr 40).toInt() and 0x1f]
        chars[2] = encoding[(time ushr 35).toInt() and 0x1f]
        chars[3] = encoding[(time ushr 30).toInt() and 0x1f]
        chars[4] = encoding[(time ushr 25).toInt() and 0x1f]
        chars[5] = encoding[(time ushr 20).toInt() and 0x1f]
        chars[6] = encoding[(time ushr 15).toInt() and 0x1f]
        chars[7] = encoding[(time ushr 10).toInt() and 0x1f]
        chars[8] = encoding[(time ushr 5).toInt() and 0x1f]
        chars[9] = encoding[time.toInt() and 0x1f]
        // Bytes widen with sign extension, so each read masks with 0xff before shifting right;
        // e.g. byte -1 becomes 255, and ushr 3 gives index 31.
        val e0 = entropy[0].toInt()
        val e1 = entropy[1].toInt()
        val e2 = entropy[2].toInt()
        val e3 = entropy[3].toInt()
        val e4 = entropy[4].toInt()
        val e5 = entropy[5].toInt()
        val e6 = entropy[6].toInt()
        val e7 = entropy[7].toInt()
        val e8 = entropy[8].toInt()
        val e9 = entropy[9].toInt()
        chars[10] = encoding[(e0 and 0xff) ushr 3]
        // Groups straddle bytes: here the low 3 bits of e0 join the top 2 bits of e1, and the
        // final 0x1f mask drops the higher bits left by shl.
        chars[11] = encoding[((e0 shl 2) or ((e1 and 0xff) ushr 6)) and 0x1f]
        chars[12] = encoding[((e1 and 0xff) ushr 1) and 0x1f]
        chars[13] = encoding[((e1 shl 4) or ((e2 and 0xff) ushr 4)) and 0x1f]
        chars[14] = encoding[((e2 shl 1) or ((e3 and 0xff) ushr 7)) and 0x1f]
        chars[15] = encoding[((e3 and 0xff) ushr 2) and 0x1f]
        // Low 2 bits of e3 followed by the top 3 bits of e4.
        chars[16] = encoding[(((e4 and 0xff) ushr 5) or (e3 shl 3)) and 0x1f]
        chars[17] = encoding[e4 and 0x1f]
        chars[18] = encoding[(e5 and 0xff) ushr 3]
        chars[19] = encoding[((e5 shl 2) or ((e6 and 0xff) ushr 6)) and 0x1f]
        chars[20] = encoding[((e6 and 0xff) ushr 1) and 0x1f]
        chars[21] = encoding[(((e7 and 0xff) ushr 4) or (e6 shl 4)) and 0x1f]
        chars[22] = encoding[((e7 shl 1) or ((e8 and 0xff) ushr 7)) and 0x1f]
        chars[23] = encoding[((e8 and 0xff) ushr 2) and 0x1f]
        chars[24] = encoding[((e8 shl 3) or ((e9 and 0xff) ushr 5)) and 0x1f]
        chars[25] = encoding[e9 and 0x1f]
        return String(chars)
    }

    fun setLastConfigAt(time: Long) {
        // Only moves forward, so passing an older timestamp cannot make the config look staler.
        if (time > lastConfigAt) {
            lastConfigAt = time
            preferences.put("adrop_lastConfigAt", time)
        }
    }

    fun setActive(value: Boolean) {
        if (value != active) {
            active = value
            // commit writes synchronously, so the flag is stored before the setter returns.
            preferences.sharedPreferences.edit().apply {
                putBoolean("adrop_active", value)
                commit()
            }
        }
    }

    fun syncRemoteConfig() {
        val adrop = AdropInternal.getInstance()
        // Callers return at once, and the fields are updated later from the executor thread.
        adrop.backgroundThreadExecutor.execute {
            try {
                val remoteConfigResponse = adrop.api.fetchRemoteConfig()
                val errorCode = remoteConfigResponse.errorCode
                val isLimitExceeded = (errorCode == AdropErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED)
                val remoteConfig = (remoteConfigResponse.apolloResponse?.data as GetRemoteConfigQuery.Data?)?.getRemoteConfig

                // When the response has no config data, the templates reset to the built-in
                // defaults.
                setDisplayTag(remoteConfig?.displayTag ?: INIT_DISPLAY_TAG)
                setDisplayTagMacro(remoteConfig?.displayTagMacro ?: INIT_DISPLAY_TAG_MACRO)

                // With no remote active flag, the SDK stays active unless the account usage limit
                // was exceeded.
                val active = remoteConfig?.active ?: !isLimitExceeded
                setActive(active)
                // Stamped even when the response had no config, so refreshIfStale waits another 30
                // minutes; only a thrown exception leaves the stamp unchanged.
                setLastConfigAt(System.currentTimeMillis())

                if (isLimitExceeded) {
                    logger.log("remote config failed. $errorCode")
                }
            } catch (e: Exception) {
                logger.log("remote config failed. $e")
            }
        }
    }

    companion object {
        /**
         * Fallback full-height HTML page with robots no-index tags, wrapping the <%= data.markup
         * %> placeholder in its body.
         */
        private const val INIT_DISPLAY_TAG = """<!DOCTYPE html><html style='height:100%'><head><meta charset='utf-8'><meta name='robots' content='noindex'><meta name='robots' content='nofollow'><meta name='robots' content='noarchive'><meta name='robots' content='nosnippet'><meta name='viewport' content='width=device-width,height=device-height,initial-scale=1'><base target='_top'><title>Adrop Ads Banner</title><style>button, html, p {margin: 0;padding: 0}</style></head><body style='margin:0;padding:0;height:100%'><%= data.markup %></body></html>"""
        /**
         * Default macro is the bare placeholder with no surrounding page.
         */
        private const val INIT_DISPLAY_TAG_MACRO = """<%= data.markup %>"""
    }
}
