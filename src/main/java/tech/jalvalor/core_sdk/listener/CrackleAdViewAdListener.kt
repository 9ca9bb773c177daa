package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Events of a banner, unified or native ad, from its adapter to the core.
 */
interface CrackleAdViewAdListener {
    /** The ad loaded at the given floor price. */
    fun onAdLoaded(price: Double)

    fun onAdFailedToLoad(error: AdsError)

    fun onAdOpened()

    fun onAdClose()

    fun onAdClick()

    fun onAdImpression()
}
