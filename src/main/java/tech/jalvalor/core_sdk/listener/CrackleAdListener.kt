package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Events of a full-screen ad (interstitial, app open, rewarded, rewarded interstitial), from its
 * adapter to the core. onAdOpened is the ad shown (displayed), onAdClose the ad hidden.
 */
interface CrackleAdListener {
    /** The ad loaded at the given floor price. */
    fun onAdLoaded(price: Double)

    fun onAdFailedToLoad(error: AdsError)

    fun onAdFailedToShow(error: AdsError)

    fun onAdOpened()

    fun onAdClose()

    fun onAdClick()

    fun onAdImpression()
}
