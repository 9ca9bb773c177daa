// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation.ads;

import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

/**
 * Banner or MREC view. loadAd() posts onAdLoaded (or onAdLoadFailed). Once a loaded ad's view has a
 * parent and is visible (checked after the load, on setVisibility(VISIBLE) and on attach), it posts
 * onAdDisplayed and the revenue, once per load; with AppLovinStandIn.clickOnShow, then a click that
 * expands the ad and its collapse. No auto refresh happens.
 */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean autoRefresh = true;
    private boolean destroyed;
    private MaxAd ad;
    private MaxAd displayedAd;

    public MaxAdView(String adUnitId) {
        this(adUnitId, MaxAdFormat.BANNER);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format) {
        super(AppLovinStandIn.context());
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /** Stand-in reader. */
    public String getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    /** Stand-in reader. */
    public Object getLocalExtraParameter(String key) {
        return localExtraParameters.get(key);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    /** Stand-in reader. */
    public boolean isAutoRefreshEnabled() {
        return autoRefresh;
    }

    public void loadAd() {
        StandIn.post(() -> {
            if (destroyed) {
                return;
            }
            // Whether the load fails is decided by AppLovinStandIn, not by an ad request.
            MaxError error = AppLovinStandIn.loadError(adUnitId);
            if (error != null) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, error);
                }
                return;
            }
            // The SDK places the loaded creative inside this view, but this stub adds no child, so
            // the view stays empty.
            ad = new MaxAd(adUnitId, format, placement);
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
            postDisplayCheck();
        });
    }

    public void destroy() {
        destroyed = true;
    }

    /** Stand-in reader. */
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            postDisplayCheck();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDisplayCheck();
    }

    private void postDisplayCheck() {
        StandIn.post(() -> {
            MaxAd current = ad;
            if (destroyed || current == null || current == displayedAd
                    || getParent() == null || getVisibility() != VISIBLE) {
                return;
            }
            displayedAd = current;
            if (listener != null) {
                listener.onAdDisplayed(current);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(current);
            }
            if (AppLovinStandIn.clickOnShow && listener != null) {
                listener.onAdClicked(current);
                listener.onAdExpanded(current);
                listener.onAdCollapsed(current);
            }
        });
    }
}
