// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
// Shared part of the stand-in's full-screen ads; the SDK has no such class.
package com.google.android.gms.ads;

import android.app.Activity;
import android.util.Log;

import standin.StandIn;

/**
 * A loaded full-screen ad. The first show posts, in order: showed, impression, click (when
 * GmaStandIn.clickOnShow), paid event, reward (rewarded formats), dismissed, as if the user closed
 * it at once. A second show posts onAdFailedToShowFullScreenContent.
 */
public abstract class StandInFullScreenAd {
    private static final int ERROR_CODE_AD_REUSED = 1;

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    protected void showAd(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            Log.d(GmaStandIn.TAG, "show again " + adUnitId);
            StandIn.post(() -> {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(
                            ERROR_CODE_AD_REUSED, "The ad has already been shown.", GmaStandIn.DOMAIN));
                }
            });
            return;
        }
        shown = true;
        Log.d(GmaStandIn.TAG, "show " + adUnitId);
        StandIn.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
            }
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdImpression();
            }
            if (GmaStandIn.clickOnShow && fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdClicked();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(GmaStandIn.adValue());
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(GmaStandIn.rewardItem());
            }
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
