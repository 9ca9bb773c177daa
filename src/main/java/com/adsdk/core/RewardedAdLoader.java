/*
 * Acts as an AdMob mediation rewarded ad that itself loads an AdMob rewarded ad. loadAd reads the
 * unit id from the server parameters and loads it; on success it attaches
 * fullScreenContentCallback and gets the host's rewarded callback from loadCallback.onSuccess, and
 * on failure it passes the error to onFailure. showAd then shows the stored ad, and the
 * full-screen and reward events are forwarded to that callback. loadAd must have succeeded before
 * showAd is called, since showAd uses rewardedAd directly.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Loads the AdMob rewarded ad whose ad unit id is the mediation "parameter" and hands it to the
 * mediation host, which shows it through showAd. Show events and the reward go to the callback the
 * host returns.
 */
public class RewardedAdLoader implements MediationRewardedAd {
    private static final String TAG = "RewardedAdLoader";

    private final MediationRewardedAdConfiguration adConfiguration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;
    private RewardedAd rewardedAd;
    /**
     * Null until onSuccess returns it; every forwarding method checks it, so events arriving
     * before then are dropped.
     */
    private MediationRewardedAdCallback rewardedAdCallback;

    public RewardedAdLoader(MediationRewardedAdConfiguration adConfiguration,
                            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
    }

    public void loadAd() {
        // The host passes the unit id under the key "parameter", and the same id is used for the
        // AdMob request.
        final String adUnitId = adConfiguration.getServerParameters().getString("parameter");
        Log.d(TAG, "loadAd " + adUnitId);
        RewardedAd.load(adConfiguration.getContext(), adUnitId, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        // Attached before onSuccess, so the ad forwards its events from its first
                        // show.
                        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                        // onSuccess returns the callback that show, click and reward events are
                        // forwarded to.
                        rewardedAdCallback = loadCallback.onSuccess(RewardedAdLoader.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, "onAdFailedToLoad " + loadAdError);
                        loadCallback.onFailure(loadAdError);
                    }
                });
    }

    /** Showing needs an Activity; any other Context is a show failure. */
    @Override
    public void showAd(@NonNull Context context) {
        if (context instanceof Activity) {
            // The reward listener forwards the earned item to the host callback.
            rewardedAd.show((Activity) context, rewardItem -> {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onUserEarnedReward(rewardItem);
                }
            });
        } else if (rewardedAdCallback != null) {
            // The failure uses the invalid-request error code with this package as the error
            // domain.
            rewardedAdCallback.onAdFailedToShow(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "A rewarded ad needs an Activity to show.", "com.adsdk.core"));
        }
    }

    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            if (rewardedAdCallback != null) {
                // Showing is reported to the host as both opened and video start.
                rewardedAdCallback.onAdOpened();
                rewardedAdCallback.onVideoStart();
            }
        }

        @Override
        public void onAdImpression() {
            if (rewardedAdCallback != null) {
                rewardedAdCallback.reportAdImpression();
            }
        }

        @Override
        public void onAdClicked() {
            if (rewardedAdCallback != null) {
                rewardedAdCallback.reportAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            if (rewardedAdCallback != null) {
                rewardedAdCallback.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            if (rewardedAdCallback != null) {
                rewardedAdCallback.onAdFailedToShow(adError);
            }
        }
    };
}
