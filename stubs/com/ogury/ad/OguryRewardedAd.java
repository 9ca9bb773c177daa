// Stand-in for the Ogury SDK, not the SDK: it cannot be had here as a usable jar.
package com.ogury.ad;

import android.content.Context;

import standin.StandIn;

/**
 * A load posts onAdLoaded, or onAdError for an empty ad unit id or a no-fill one. The first show
 * of a loaded ad posts impression, reward ("reward", "1") and closed; any other show posts onAdError.
 */
public class OguryRewardedAd {
    private final String adUnitId;
    private OguryRewardedAdListener listener;
    private boolean loaded;
    private boolean shown;

    public OguryRewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryRewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        StandIn.post(() -> {
            if (StandIn.isInvalid(adUnitId)) {
                listener.onAdError(this, new OguryAdError(OguryAdError.INVALID_CONFIGURATION, "Invalid ad unit id."));
            } else if (StandIn.isNoFill(adUnitId)) {
                listener.onAdError(this, new OguryAdError(OguryAdError.NO_FILL, "No fill."));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public void show() {
        if (!loaded || shown) {
            StandIn.post(() -> listener.onAdError(this, new OguryAdError(OguryAdError.AD_NOT_AVAILABLE, "No ad to show.")));
            return;
        }
        shown = true;
        StandIn.post(() -> {
            listener.onAdImpression(this);
            listener.onAdRewarded(this, new OguryReward("reward", "1"));
            listener.onAdClosed(this);
        });
    }

    @Override
    public String toString() {
        return "OguryRewardedAd(" + adUnitId + ")";
    }
}
