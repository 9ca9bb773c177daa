// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

import standin.StandIn;

/** Loads like the interstitial stand-in; a show posts showed, the reward ("reward", 1), dismissed. */
public class PAGRewardedAd {
    static final int ERROR_INVALID_REQUEST = 40000;
    static final int ERROR_NO_FILL = 20001;
    static final int ERROR_SHOW_FAILED = 40001;

    private final String adUnitId;
    private final double revenue;
    private PAGRewardedAdInteractionCallback interactionCallback;
    private boolean shown;
    private Double winPrice;

    private PAGRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.revenue = StandIn.revenue;
    }

    public static void loadAd(String adUnitId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        StandIn.post(() -> {
            if (StandIn.isInvalid(adUnitId)) {
                listener.onError(ERROR_INVALID_REQUEST, "invalid request: empty ad unit id");
            } else if (StandIn.isNoFill(adUnitId)) {
                listener.onError(ERROR_NO_FILL, "no fill");
            } else {
                listener.onAdLoaded(new PAGRewardedAd(adUnitId));
            }
        });
    }

    /** "price" is the bid in the SDK's unit: StandIn.revenue * 1000. */
    public Object getExtraInfo(String key) {
        return "price".equals(key) ? revenue * 1000 : null;
    }

    public void win(Double price) {
        winPrice = price;
        Log.d("StandIn-Pangle", "rewarded win " + adUnitId + " " + price);
    }

    /** Stand-in reader: the last price given to win(). */
    public Double getWinPrice() {
        return winPrice;
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionCallback callback) {
        this.interactionCallback = callback;
    }

    public void show(Activity activity) {
        PAGRewardedAdInteractionCallback callback = interactionCallback;
        if (callback == null) {
            return;
        }
        if (shown) {
            StandIn.post(() -> callback.onAdShowFailed(new PAGErrorModel(ERROR_SHOW_FAILED, "ad already shown")));
            return;
        }
        shown = true;
        StandIn.post(() -> {
            callback.onAdShowed();
            callback.onUserEarnedReward(new PAGRewardItem(1, "reward"));
            callback.onAdDismissed();
        });
    }
}
