package com.adsdk.android.ads.rewarded;

import com.adsdk.core.BaseAdListener;

/**
 * Listener for receiving rewarded ad events.
 */
public abstract class RewardedAdListener extends BaseAdListener {

    /**
     * Called when the user is rewarded by an ad.
     *
     * @param adReward The reward that the user should be granted for interacting with the ad.
     */
    public void onUserRewarded(AdReward adReward) {
    }
}
