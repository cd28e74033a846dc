/*
 * Wraps a native ad whose loading and state live in AdropNativeHost. Each property reads the
 * host's current ad on every access, so values appear after loading and fall back to empty strings
 * or empty JSON objects while there is no ad. load asks the host to request an ad, and destroy
 * drops the listener before tearing the host down.
 */
package io.adrop.ads.nativeAd

import android.content.Context
import io.adrop.ads.model.CreativeSize
import org.json.JSONObject

class AdropNativeAd(context: Context, val unitId: String, private val contextId: String?) {
  private val host = AdropNativeHost(context, this)

  var listener: AdropNativeAdListener? = null

  var useCustomClick = false

  /**
   * True whenever the host holds no native ad.
   */
  val isDestroyed: Boolean
    get() = host.hasNoNativeAd()

  /**
   * Loaded means the host's ad has a non-empty id; a missing ad or a missing id gives false.
   */
  val isLoaded: Boolean
    get() = host.getAd()?.id?.isNotEmpty() ?: false

  val asset: String
    get() = host.getAd()?.asset ?: ""

  val creative: String
    get() = host.getAd()?.creative ?: ""

  val creativeSize: CreativeSize
    get() = host.getCreativeSize()

  val advertiser: String
    get() = host.getAd()?.advertiser ?: ""

  val advertiserURL: String
    get() = host.getAd()?.advertiserURL ?: ""

  val icon: String
    get() = host.getAd()?.icon ?: ""

  val cover: String
    get() = host.getAd()?.cover ?: ""

  val headline: String
    get() = host.getAd()?.headline ?: ""

  val body: String
    get() = host.getAd()?.body ?: ""

  val destinationURL: String
    get() = host.getAd()?.destinationURL ?: ""

  val callToAction: String
    get() = host.getAd()?.callToAction ?: ""

  /**
   * A new profile is built on each read, with any missing field as an empty string.
   */
  val profile: AdropNativeAdProfile
    get() {
      val displayName = host.getAd()?.profile?.displayName ?: ""
      val displayLogo = host.getAd()?.profile?.displayLogo ?: ""
      val link = host.getAd()?.profile?.link ?: ""

      return AdropNativeAdProfile(displayLogo, displayName, link)
    }

  val accountTag: JSONObject
    get() {
      // Malformed tag JSON yields an empty object instead of throwing.
      return host.getAd()?.accountTag?.let {
        try {
          JSONObject(it)
        } catch (e: Exception) {
          JSONObject()
        }
      } ?: JSONObject()
    }

  val creativeId: String
    get() = host.getCreativeId()

  val creativeTag: JSONObject
    get() {
      return host.getAd()?.creativeTag?.let {
        try {
          JSONObject(it)
        } catch (e: Exception) {
          JSONObject()
        }
      } ?: JSONObject()
    }

  val extra: JSONObject
    get() {
      val extra = JSONObject()

      // Each entry becomes an id-to-text pair, and null parts become empty strings. JSONObject.put
      // replaces existing keys, so a repeated id keeps the last text.
      host.getAd()?.extra?.forEach {
        val text = it?.text ?: ""
        val id = it?.id ?: ""

        extra.put(id, text)
      }

      return extra
    }

  fun load() {
    host.requestAd()
  }

  fun destroy() {
    // The listener is cleared before the host is destroyed.
    listener = null

    host.destroy()
  }
}
