/*
 * Forwards Ogury rewarded ad events to the Google Mobile Ads mediation callbacks. When a load
 * succeeds, the MediationRewardedAd is handed to the load callback, and the show callback it
 * returns is kept. Later click, close, reward and impression events go to that callback and are
 * dropped if no load has succeeded. An error counts as a load failure before success and as a show
 * failure after it.
 */
package com.ogury.mobileads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener
import com.ogury.mobileads.internal.OguryErrorHandler

class OguryRewardedAdCustomEventForwarder(
    private val mediationLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
    private val mediationRewardedAd: MediationRewardedAd,
) : OguryRewardedAdListener {
    /**
     * Null until onAdLoaded runs, and every later event checks it, so it also marks whether
     * loading has succeeded.
     */
    private var mediationRewardedAdCallback: MediationRewardedAdCallback? = null

    override fun onAdLoaded(ad: OguryRewardedAd) {
        mediationRewardedAdCallback = mediationLoadCallback.onSuccess(mediationRewardedAd)
    }

    override fun onAdClicked(ad: OguryRewardedAd) {
        mediationRewardedAdCallback?.reportAdClicked()
    }

    override fun onAdClosed(ad: OguryRewardedAd) {
        mediationRewardedAdCallback?.onAdClosed()
    }

    override fun onAdError(ad: OguryRewardedAd, error: OguryAdError) {
        // Maps the Ogury error code to a Google error code and tags the error with the Ogury
        // adapter domain; a null Ogury message becomes an empty one.
        val adError = AdError(
            OguryErrorHandler.getGoogleErrorCode(error.code),
            error.message ?: "",
            "com.google.ads.mediation.ogury",
        )

        // Before the ad is loaded there is no show callback, so the error is a load failure
        mediationRewardedAdCallback?.onAdFailedToShow(adError)
            ?: mediationLoadCallback.onFailure(adError)
    }

    override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
        // The Ogury reward is wrapped in an adapter before it is passed to the mediation reward
        // callback.
        mediationRewardedAdCallback?.onUserEarnedReward(OguryRewardAdapter(reward))
    }

    /**
     * One Ogury impression event drives three Google signals in this order: opened, video start,
     * impression.
     */
    override fun onAdImpression(ad: OguryRewardedAd) {
        mediationRewardedAdCallback?.onAdOpened()
        mediationRewardedAdCallback?.onVideoStart()
        mediationRewardedAdCallback?.reportAdImpression()
    }
}
