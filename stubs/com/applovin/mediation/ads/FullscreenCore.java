// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

/** Load and show shared by the interstitial, rewarded and app-open stand-ins. */
final class FullscreenCore {
    final String adUnitId;
    final MaxAdFormat format;
    final Map<String, String> extraParameters = new HashMap<>();
    final Map<String, Object> localExtraParameters = new HashMap<>();
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private MaxAd lastShownAd;
    private boolean destroyed;

    FullscreenCore(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void load() {
        StandIn.post(() -> {
            if (destroyed) {
                return;
            }
            // The load outcome comes from AppLovinStandIn in this stub, not from an ad request as
            // in the SDK.
            MaxError error = AppLovinStandIn.loadError(adUnitId);
            if (error != null) {
                loadedAd = null;
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, error);
                }
                return;
            }
            loadedAd = new MaxAd(adUnitId, format, null);
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    boolean isReady() {
        return !destroyed && loadedAd != null;
    }

    /**
     * Displayed, clicked (when AppLovinStandIn.clickOnShow), revenue paid, rewarded (for a rewarded
     * listener), hidden; or display failed.
     */
    void show(String placement) {
        if (!isReady()) {
            MaxAd failed = lastShownAd != null ? lastShownAd : new MaxAd(adUnitId, format, placement);
            StandIn.post(() -> {
                if (listener != null) {
                    listener.onAdDisplayFailed(failed, new MaxError(MaxError.AD_NOT_READY, "Ad not ready to show"));
                }
            });
            return;
        }
        MaxAd ad = new MaxAd(adUnitId, format, placement, loadedAd.getRevenue(), loadedAd.getRevenuePrecision());
        loadedAd = null;
        lastShownAd = ad;
        // No fullscreen ad appears here, and every callback is queued at once, whereas in the SDK
        // hidden comes only when the user closes the ad.
        StandIn.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
        });
        StandIn.post(() -> {
            if (AppLovinStandIn.clickOnShow && listener != null) {
                listener.onAdClicked(ad);
            }
        });
        StandIn.post(() -> {
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
        StandIn.post(() -> {
            // The reward is a fixed label and an amount of 1 in this stub.
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("reward", 1));
            }
        });
        StandIn.post(() -> {
            if (listener != null) {
                listener.onAdHidden(ad);
            }
        });
    }

    void destroy() {
        destroyed = true;
        loadedAd = null;
    }
}
