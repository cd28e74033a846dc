/*
 * Completes an interstitial request and is invoked with null or an error code. It clears the
 * loading flag and stops if the context is gone. Otherwise it keeps the ad and dispatches VALID
 * only for a non-empty id, a matching format and no error; anything else clears the ad and
 * dispatches INVALID.
 */
package io.adrop.ads.interstitial

import io.adrop.adrop_ads.graphql.RequestAdQuery
import io.adrop.ads.model.AdUnitFormat
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.AdropMetricCode

internal class AdropInterstitialLoadCallback constructor(
  private val impl: AdropInterstitialAdImpl,
  private val requestAd: RequestAdQuery.RequestAd?
) : (AdropErrorCode?) -> Unit {

  override fun invoke(error: AdropErrorCode?) {
    impl.loading = false

    if (AdropInterstitialAdImpl.checkContext(impl, requestAd).not()) {
      return
    }

    // The ad's format is compared with the unit format's ordinal; a missing format never matches
    val isValid = requestAd?.id.run { !isNullOrEmpty() } &&
        requestAd?.format.run {
          (this ?: AdUnitFormat.NULL) == (impl.getInterstitialAd()?.adUnit?.format ?: AdUnitFormat.INTERSTITIAL).ordinal
        }

    // For example, an ad with a valid id that arrives along with an error still ends as INVALID
    // carrying that error.
    if (isValid && error == null) {
      impl.requestAd = requestAd

      impl.dispatchMetric(AdropMetricCode.VALID, null)
    } else {
      impl.requestAd = null

      impl.dispatchMetric(AdropMetricCode.INVALID, error)
    }
  }
}
