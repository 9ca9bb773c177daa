package com.adsdk.core;

import com.adsdk.android.ads.rewarded.AdReward;

/**
 * Abstract base class for reward tracking implementations.
 */
public abstract class AbstractRewardTracker implements InternalAdListener {

    /**
     * Track a reward together with its ad details and revenue.
     */
    abstract public void trackReward(AdReward adReward, String adUnitId,
                                     String placement,
                                     String networkName,
                                     String waterfallName,
                                     int networkResponses,
                                     String creativeId,
                                     double revenue);
}
