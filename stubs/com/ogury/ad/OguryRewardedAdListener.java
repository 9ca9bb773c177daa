// Stand-in for the Ogury SDK, not the SDK: it cannot be had here as a usable jar.
package com.ogury.ad;

public interface OguryRewardedAdListener {
    void onAdLoaded(OguryRewardedAd ad);

    void onAdClicked(OguryRewardedAd ad);

    void onAdClosed(OguryRewardedAd ad);

    void onAdError(OguryRewardedAd ad, OguryAdError error);

    void onAdRewarded(OguryRewardedAd ad, OguryReward reward);

    void onAdImpression(OguryRewardedAd ad);
}
