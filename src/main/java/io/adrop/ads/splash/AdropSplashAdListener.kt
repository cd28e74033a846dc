/*
 * Four callbacks, each given the AdropSplashAd it concerns; userAction tells a close made by the
 * user apart from any other close.
 */
package io.adrop.ads.splash

import io.adrop.ads.model.AdropErrorCode

/**
 * Told on the UI thread what became of the splash ad.
 */
interface AdropSplashAdListener {
    fun onAdReceived(ad: AdropSplashAd)

    fun onAdFailedToReceive(ad: AdropSplashAd, errorCode: AdropErrorCode)

    fun onAdImpression(ad: AdropSplashAd)

    fun onAdClose(ad: AdropSplashAd, userAction: Boolean)
}
