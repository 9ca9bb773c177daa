// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation.nativeAds;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.StandIn;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Set<MaxAd> destroyedAds = new HashSet<>();
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /** Stand-in reader. */
    public String getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    /** Loads without a view: onNativeAdLoaded gets a null view; render(view, ad) draws it later. */
    public void loadAd() {
        loadAd(null);
    }

    /** Loads and renders into the given view before onNativeAdLoaded. */
    public void loadAd(MaxNativeAdView view) {
        StandIn.post(() -> {
            MaxError error = AppLovinStandIn.loadError(adUnitId);
            if (error != null) {
                if (listener != null) {
                    listener.onNativeAdLoadFailed(adUnitId, error);
                }
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE, placement);
            if (view != null) {
                view.render(this, ad);
            }
            if (listener != null) {
                listener.onNativeAdLoaded(view, ad);
            }
        });
    }

    /** False for a null view or ad, or an ad already destroyed. */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (view == null || ad == null || isDestroyed(ad)) {
            return false;
        }
        view.render(this, ad);
        return true;
    }

    public void destroy(MaxAd ad) {
        if (ad != null) {
            destroyedAds.add(ad);
        }
    }

    /** The loader itself: no more callbacks reach its listeners. */
    public void destroy() {
        listener = null;
        revenueListener = null;
    }

    boolean isDestroyed(MaxAd ad) {
        return destroyedAds.contains(ad);
    }

    void clicked(MaxAd ad) {
        if (listener != null && !isDestroyed(ad)) {
            listener.onNativeAdClicked(ad);
        }
    }

    void paid(MaxAd ad) {
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }
}
