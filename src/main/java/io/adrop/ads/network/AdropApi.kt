/*
 * Talks to the ad service over two channels: Apollo for the remote config query, and plain
 * HttpURLConnection for the splash ad, creative downloads, impressions and metrics. Every call
 * blocks the thread it runs on, so it belongs off the main thread. Pending metrics live in one
 * JSON array in the preferences. recordMetric appends to it under a shared lock, and flushMetrics
 * posts a snapshot, then drops exactly that many entries from the front. Requests marked identify
 * carry the app key and uid as headers.
 */
package io.adrop.ads.network

import android.app.Application
import android.net.Uri
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.ApolloResponse
import com.apollographql.apollo3.api.Error
import com.apollographql.apollo3.api.Operation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.exception.ApolloException
import io.adrop.adrop_ads.graphql.GetRemoteConfigQuery
import io.adrop.ads.AdropInternal
import io.adrop.ads.logger.SimpleLogger
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode
import io.adrop.ads.storage.AdropPreferences
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's client of the ad service at [baseUrl]: the remote config (GraphQL), the splash ad, its
 * creative and impression, and the metrics the SDK records until they are sent.
 */
class AdropApi {
    /**
     * A GraphQL call's answer: the Apollo response (null when the call failed) and the error it names.
     */
    class Response<D : Operation.Data>(
        val apolloResponse: ApolloResponse<D>?,
        val errorCode: AdropErrorCode?,
    )

    // Throws while the SDK is not initialized, so AdropInternal.api can be read to find that out.
    private val context: Application = AdropInternal.getInstance().context
    /**
     * Built on the same Application, so it reads the preferences the rest of the SDK writes.
     */
    private val preferences = AdropPreferences(context)
    private val logger = SimpleLogger(AdropApi::class.java)

    /**
     * Builds a client for this one call and closes it through use afterwards; runBlocking makes
     * the calling thread wait for the answer.
     */
    fun fetchRemoteConfig(): Response<GetRemoteConfigQuery.Data> {
        // Both values are sent as present: an unset uid goes as an empty string, and a null app
        // key as an explicit null.
        val query = GetRemoteConfigQuery(
            appKey = Optional.present(AdropInternal.getInstance().config.appKey),
            uid = Optional.present(preferences.uid),
        )
        return try {
            ApolloClient.Builder().serverUrl("$baseUrl/graphql").build().use { client ->
                val response = runBlocking { client.query(query).execute() }
                // A response can carry data and errors at once; only the first error is mapped,
                // and a response without errors gets a null errorCode.
                Response(response, response.errors?.firstOrNull()?.let(::errorCodeOf))
            }
        } catch (e: ApolloException) {
            logger.log("remote config request failed. $e")
            Response(null, AdropErrorCode.ERROR_CODE_NETWORK)
        }
    }

    /**
     * The unit's splash ad (impressionUrl, imageUrl, displayDuration), or null when the service has none.
     */
    fun fetchSplashAd(unitId: String, timeout: Long): JSONObject? {
        // The unit id is percent-encoded, so characters such as & or a space stay inside the
        // parameter.
        val connection = open("$baseUrl/splash?unitId=${Uri.encode(unitId)}", timeout, identify = true)
        try {
            // Any status but 200, for example 204, gives null. A body that is not a JSON object
            // throws JSONException to the caller, and network errors throw IOException.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Disconnecting in finally releases the connection even when reading or parsing
            // throws.
            connection.disconnect()
        }
    }

    /**
     * Saves the body at url into target; a non-200 status leaves target as it was.
     */
    fun download(url: String, target: File) {
        val connection = open(url, REQUEST_TIMEOUT)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return
            // Creates the cache directory on first use; a null parentFile means target is a bare
            // name that needs none.
            target.parentFile?.mkdirs()
            // Written beside the target and renamed, so a half-written file never counts as cached.
            val part = File(target.path + ".part")
            connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(target)
        } finally {
            connection.disconnect()
        }
    }

    fun sendImpression(impressionUrl: String) {
        val connection = open(impressionUrl, REQUEST_TIMEOUT)
        try {
            // Reading responseCode is what sends the GET; the status and body are not used, and an
            // IOException reaches the caller.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keeps the metric in the preferences until flushMetrics has sent it.
     */
    fun recordMetric(code: AdropMetricCode, unitId: String, creativeId: String) {
        // Reading, appending and writing form one step under the lock, so two metrics recorded at
        // once cannot lose each other's append.
        synchronized(metricsLock) {
            val metric = JSONObject()
                .put("code", code.name)
                .put("unitId", unitId)
                .put("creativeId", creativeId)
                .put("at", System.currentTimeMillis())
            // put goes through apply, so the next pendingMetrics sees the new array at once while
            // the disk write follows later.
            preferences.put(KEY_METRICS, pendingMetrics().put(metric).toString())
        }
    }

    /**
     * Sends the recorded metrics; true when none is left unsent.
     */
    fun flushMetrics(): Boolean {
        // A snapshot taken under the lock; the request below runs without the lock, so recording
        // is never held up by the network.
        val metrics = synchronized(metricsLock) { pendingMetrics() }
        // An empty queue counts as success and makes no request.
        if (metrics.length() == 0) return true

        val connection = open("$baseUrl/metrics", REQUEST_TIMEOUT, identify = true)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is one object whose metrics field holds the stored entries unchanged;
            // toByteArray encodes it as UTF-8.
            connection.outputStream.use { it.write(JSONObject().put("metrics", metrics).toString().toByteArray()) }
            // Any status outside 2xx returns false and keeps every metric for the worker's retry;
            // an IOException leaves them all stored too.
            if (connection.responseCode !in 200..299) return false
        } finally {
            connection.disconnect()
        }

        // Metrics recorded while these were sent stay for the next flush.
        synchronized(metricsLock) {
            val all = pendingMetrics()
            val rest = JSONArray()
            // recordMetric only appends, so the first metrics.length() entries are the ones just
            // sent. For example, sending 3 while 2 more were recorded leaves all with 5 entries,
            // and rest keeps indices 3 and 4.
            for (i in metrics.length() until all.length()) rest.put(all.get(i))
            preferences.put(KEY_METRICS, rest.toString())
        }
        return true
    }

    /**
     * An unset key reads as an empty array; a stored string that is not a JSON array makes
     * JSONArray throw.
     */
    private fun pendingMetrics() = JSONArray(preferences.sharedPreferences.getString(KEY_METRICS, null) ?: "[]")

    /**
     * Prefixes extensions.code with ERROR_CODE_ and looks the result up by enum name, so
     * "AD_NO_FILL" gives ERROR_CODE_AD_NO_FILL. A missing or non-string code builds
     * ERROR_CODE_null, which matches nothing, and it falls back to ERROR_CODE_INTERNAL, as any
     * unknown code does.
     */
    private fun errorCodeOf(error: Error): AdropErrorCode {
        val code = error.extensions?.get("code") as? String
        return AdropErrorCode.values().firstOrNull { it.name == "ERROR_CODE_$code" } ?: AdropErrorCode.ERROR_CODE_INTERNAL
    }

    /**
     * Creates the connection without connecting; the request goes out when a caller reads
     * responseCode or a stream. The one timeout, in milliseconds, applies to connecting and to
     * reading separately.
     */
    private fun open(url: String, timeout: Long, identify: Boolean = false): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = timeout.toInt()
        connection.readTimeout = timeout.toInt()
        if (identify) {
            // A null app key goes out as an empty header value.
            connection.setRequestProperty("X-App-Key", AdropInternal.getInstance().config.appKey ?: "")
            connection.setRequestProperty("X-Uid", preferences.uid)
        }
        return connection
    }

    companion object {
        /**
         * The ad service's address, the one setting that points the SDK at another server (the tests
         * and the example set it to a local stand-in).
         */
        @JvmStatic
        @Volatile
        var baseUrl: String = "https://api.adrop.io"

        /**
         * Ten seconds, used by every request except the splash ad, which takes the caller's
         * timeout.
         */
        private const val REQUEST_TIMEOUT = 10_000L
        private const val KEY_METRICS = "adrop_metrics"
        /**
         * Lives in the companion, so every AdropApi instance shares it over the same preferences.
         */
        private val metricsLock = Any()
    }
}
