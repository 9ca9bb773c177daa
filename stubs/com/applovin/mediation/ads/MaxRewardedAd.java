// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinStandIn;

/** One instance per ad unit id (kept in AppLovinStandIn.rewardedAds) until destroy(). */
public class MaxRewardedAd {
    private final FullscreenCore core;

    private MaxRewardedAd(String adUnitId) {
        core = new FullscreenCore(adUnitId, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        synchronized (AppLovinStandIn.rewardedAds) {
            MaxRewardedAd ad = AppLovinStandIn.rewardedAds.get(adUnitId);
            if (ad == null) {
                ad = new MaxRewardedAd(adUnitId);
                AppLovinStandIn.rewardedAds.put(adUnitId, ad);
            }
            return ad;
        }
    }

    public void setListener(MaxRewardedAdListener listener) {
        core.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        core.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        core.extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        core.localExtraParameters.put(key, value);
    }

    /** Stand-in reader. */
    public String getExtraParameter(String key) {
        return core.extraParameters.get(key);
    }

    /** Stand-in reader. */
    public Object getLocalExtraParameter(String key) {
        return core.localExtraParameters.get(key);
    }

    public void loadAd() {
        core.load();
    }

    public boolean isReady() {
        return core.isReady();
    }

    /**
     * The activity is ignored in this stub, whereas the SDK presents the rewarded ad in it.
     */
    public void showAd(String placement, Activity activity) {
        core.show(placement);
    }

    public void destroy() {
        core.destroy();
        synchronized (AppLovinStandIn.rewardedAds) {
            if (AppLovinStandIn.rewardedAds.get(core.adUnitId) == this) {
                AppLovinStandIn.rewardedAds.remove(core.adUnitId);
            }
        }
    }
}
