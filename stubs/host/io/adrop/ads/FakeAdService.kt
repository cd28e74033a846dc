// Stand-in for the ad service behind io.adrop.ads (tests and examples only; no ad service is rebuilt):
// a plain HTTP server on 127.0.0.1 at a free port. It answers the SDK's requests - the remote config
// GraphQL query, the splash ad, the creative image, the impression and the metrics - from what the run
// or test gave it, and keeps every request it received so a run can print it.
package io.adrop.ads

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class FakeAdService : AutoCloseable {
    class Received(val method: String, val path: String, val appKey: String?, val uid: String?, val body: String) {
        override fun toString() = "$method $path" + (if (appKey != null) " appKey=$appKey uid=$uid" else "") +
            (if (body.isNotEmpty()) " $body" else "")
    }

    class SplashAd(val creativeId: String, val image: ByteArray, val displayDuration: Int)

    /** The remote config's fields (displayTag, displayTagMacro, active, resAt); null answers no config. */
    @Volatile var remoteConfig: Map<String, Any?>? = null
    /** When set, the remote config query answers a GraphQL error with this code. */
    @Volatile var remoteConfigError: String? = null
    /** The splash ad of each unit id. */
    val splashAds = ConcurrentHashMap<String, SplashAd>()
    /** When set, splash ad requests are answered only once it is counted down (at most 5 s). */
    @Volatile var splashGate: CountDownLatch? = null
    /** The status the metrics endpoint answers. */
    @Volatile var metricsStatus = 200
    val received = CopyOnWriteArrayList<Received>()

    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
        executor = pool
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun received(pathPrefix: String) = received.filter { it.path.startsWith(pathPrefix) }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery?.split('&')?.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }.orEmpty()
            received += Received(exchange.requestMethod, exchange.requestURI.toString(),
                exchange.requestHeaders.getFirst("X-App-Key"), exchange.requestHeaders.getFirst("X-Uid"), body)
            when {
                path == "/graphql" -> answerGraphql(exchange, JSONObject(body))
                path == "/splash" -> answerSplash(exchange, query["unitId"])
                path.startsWith("/creative/") -> {
                    val ad = splashAds.values.firstOrNull { it.creativeId == path.removePrefix("/creative/") }
                    if (ad == null) send(exchange, 404) else send(exchange, 200, ad.image, "image/png")
                }
                path == "/impression" -> send(exchange, 200)
                path == "/metrics" -> send(exchange, metricsStatus)
                else -> send(exchange, 404)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(exchange, 500) }
        } finally {
            exchange.close()
        }
    }

    private fun answerGraphql(exchange: HttpExchange, request: JSONObject) {
        if (request.optString("operationName") != "GetRemoteConfig") return send(exchange, 400)
        val error = remoteConfigError
        val answer = if (error != null) {
            JSONObject().put("data", JSONObject.NULL).put("errors", JSONArray().put(JSONObject()
                .put("message", "remote config refused").put("extensions", JSONObject().put("code", error))))
        } else {
            JSONObject().put("data", JSONObject().put("getRemoteConfig", remoteConfig?.let { JSONObject(it) } ?: JSONObject.NULL))
        }
        send(exchange, 200, answer.toString().toByteArray(), "application/json")
    }

    private fun answerSplash(exchange: HttpExchange, unitId: String?) {
        splashGate?.await(5, TimeUnit.SECONDS)
        val ad = splashAds[unitId] ?: return send(exchange, 204)
        val answer = JSONObject()
            .put("impressionUrl", "$baseUrl/impression?creativeId=${ad.creativeId}")
            .put("imageUrl", "$baseUrl/creative/${ad.creativeId}")
            .put("displayDuration", ad.displayDuration)
        send(exchange, 200, answer.toString().toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray = ByteArray(0), type: String? = null) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        /** A small real PNG, to serve as a creative. */
        fun png(): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
    }
}
