/*
 * Loads and shows a 300x250 dp MREC through AppLovin MAX, trying the ad unit ids in mAdUnitIds in
 * order until one loads. loadAdInternal resets the layer counter and calls loadNextAdUnit, which
 * builds a new MaxAdView for the current id and copies the stored extra parameters onto it. It
 * then either loads the view at once or, on the last id only, first asks APS for a bid and loads
 * from the APS callback. The shared listener sets the ready flag and reports load, click, display,
 * hide and failure events to AdEventUtil and the internal listener; a load failure moves on to the
 * next id while any remain. showAd moves the current view into the caller's container, and
 * autoRefreshEnabled keeps start and stop requests in force across view replacements.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdUtils;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.PubMaticBridge;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public class MaxMrecAdHelper extends OxMrecAdHelper {

    /**
     * Current view; replaced on every layer by loadNextAdUnit and set to null by destroyAd, so
     * callers check it before use.
     */
    public MaxAdView adView;
    /**
     * Set true only in onAdLoaded; cleared when a new load starts and on every load failure.
     */
    public volatile boolean ready;
    /**
     * Remembers the caller's start or stop choice so that requestAd can pause each freshly built
     * view again.
     */
    public boolean autoRefreshEnabled = true;
    /**
     * Start time of the APS request; both APS callbacks measure their duration from it.
     */
    public long apsRequestTime;

    public MaxMrecAdHelper(Activity activity, String placeName) {
        super(activity, placeName);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        super.loadAdInternal(placement, isReload);
        ready = false;
        this.placement = placement;
        // Starts at -1 because loadNextAdUnit increments before indexing, so the first request
        // uses index 0.
        layers = -1;
        AdLogger.logDebugTagged("MaxMrecAdHelper", "Request MaxMrecAdHelper \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAdUnit();
    }

    /**
     * The value goes on the live view and into the map, so views built later by loadNextAdUnit
     * receive it through applyExtraParameters.
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd(final ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(final ViewGroup adContainer, final String placeName) {
        // The restriction check runs before the null checks, so a restricted show reports
        // callShowRestrict even when no view exists.
        if (AdRestrictor.getInstance().shouldShowAd("mrec")) {
            AdLogger.logDebugTagged("MaxMrecAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (adView == null || adContainer == null) {
            clientInvokingShowAd(placeName, "AdView is null or AdContainer is null");
            return;
        }

        // An ad that is not ready is still attached below; only the reported message differs.
        String errorMessage = isReady() ? null : "Ad Not Ready";
        clientInvokingShowAd(placeName, errorMessage);
        // At the memory limit the view is never attached or refreshed; only the limit event is
        // tracked.
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventUtil.trackAdMemoryLimitedEvent("mrec", adUnitId, placeName, mTag);
        } else {
            if (autoRefreshEnabled) {
                adView.startAutoRefresh();
            }
            adView.setVisibility(View.VISIBLE);
            // An Android view can have only one parent, so it is detached from any earlier
            // container before addView.
            ViewParent viewParent = adView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(adView);
            }
            adContainer.removeAllViews();
            adContainer.addView(adView);
            super.showAd(adContainer, placeName);
        }
    }

    @Override
    public void startAutoRefresh() {
        autoRefreshEnabled = true;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    /**
     * Clearing the flag also makes requestAd pause every view built later, not just the current
     * one.
     */
    @Override
    public void stopAutoRefresh() {
        autoRefreshEnabled = false;
        pauseAutoRefresh();
    }

    /**
     * Keeps the view and the flag, so a later showAd makes it visible again and restarts refresh
     * if it is enabled.
     */
    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        pauseAutoRefresh();
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        super.destroyAd();
    }

    /**
     * Changes only the view, never autoRefreshEnabled, so a pause from hidAd is undone by the next
     * showAd.
     */
    private void pauseAutoRefresh() {
        if (adView != null) {
            // Ask MAX to pause auto refresh right away instead of with a delay
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    /**
     * Advances one layer per call; callers keep layers below mAdUnitIds.size() - 1 before calling.
     * With three ids, the calls use indexes 0, 1 and 2.
     */
    private void loadNextAdUnit() {
        layers++;
        // Marks the final attempt: with three ids it is true only when layers is 2.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.logDebugTagged("MaxMrecAdHelper", "Request MaxMrecAdHelper frequency " + layers + ", id = " + adUnitId);
        // Each attempt builds a fresh view, so everything set on it below has to be applied again
        // for every layer. The previous view is destroyed below.
        MaxAdView previous = adView;
        adView = new MaxAdView(adUnitId, MaxAdFormat.MREC);

        applyExtraParameters(adView);
        adView.setListener(adListener);
        adView.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag, null, 0f));

        int width = AppLovinSdkUtils.dpToPx(mActivity, 300);
        int height = AppLovinSdkUtils.dpToPx(mActivity, 250);

        adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The old view is destroyed only after the new one is configured, then handed with the new
        // view to AdUtils.takePlace.
        if (previous != null) {
            previous.destroy();
            AdUtils.takePlace(previous, adView);
        }
        // An empty or null placement leaves the view's placement unset.
        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }

        PubMaticBridge.getInstance().setBannerTest(adView, OxAdSdkManager.getInstance().isDebugEnabled());

        // APS is only requested together with the last ad unit
        if (OxApsAdManager.getInstance().shouldLoadApsMrec(mActivity) && mAdUnitIds.size() != 0 && layers == mAdUnitIds.size() - 1) {
            // With three ids this branch can run only at layers 2; earlier layers go straight to
            // requestAd.
            apsRequestTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("mrec", adUnitId, placement, mTag);
            OxApsAdManager.getInstance().loadApsMrecAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            requestAd();
        }
    }

    /**
     * Runs either directly from loadNextAdUnit or from the APS callbacks. It reapplies a stopped
     * refresh to the new view before loading.
     */
    private void requestAd() {
        if (!autoRefreshEnabled) {
            pauseAutoRefresh();
        }
        setSegment();
        // The request is tracked before loadAd, so a request event always precedes its loaded or
        // failed event.
        trackAdAdapterRequest("mrec");
        adView.loadAd();
    }

    /**
     * Does nothing when no parameters were stored; otherwise copies every stored pair onto the
     * given view.
     */
    public void applyExtraParameters(MaxAdView maxAdView) {
        if (mMaxExtraParameterMap.isEmpty()) return;

        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            maxAdView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * One listener instance is shared by every view built in loadNextAdUnit, so its callbacks read
     * the current field values such as adUnitId and placement.
     */
    private final MaxAdViewAdListener adListener = new MaxAdViewAdListener() {

        @Override
        public void onAdLoaded(final MaxAd ad) {
            ready = true;

            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = (waterfall != null) ? waterfall.getName() : null;
            AdLogger.logDebugTagged("MaxMrecAdHelper", "Request onAdLoaded, waterfallName == " + waterfallName);

            // -1 stands for a missing waterfall in both the response count and the latency.
            int networkResponses = (waterfall != null) ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = (waterfall != null) ? waterfall.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterLoadedEvent("mrec", adUnitId, placement,
                    getDuration(mRequestTimestamp), null,
                    ad.getNetworkName(), waterfallName, networkResponses, latencyMillis,
                    ad.getCreativeId(), ad.getRevenue(), mTag);
            if (mInternalAdListener != null) {
                // The size string comes from the loaded ad, not from the 300x250 layout size.
                mInternalAdListener.onAdLoaded(adUnitId,  placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            ready = false;

            AdEventUtil.trackAdAdapterLoadFailedEvent("mrec", adUnitId, placement,
                    error.getMessage(), getDuration(mRequestTimestamp),
                    mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, "" + error.getCode(), error.getMessage(),
                        placement, getDuration(mRequestTimestamp));
            }
            // With three ids, a failure at layer 0 loads layer 1 and a failure at layer 1 loads
            // layer 2. A failure at layer 2 stops, with no retry from the start.
            if (layers < mAdUnitIds.size() - 1) {
                loadNextAdUnit();
            }
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = (waterfall != null) ? waterfall.getName() : null;
            int networkResponses = (waterfall != null) ? waterfall.getNetworkResponses().size() : -1;

            AdEventUtil.trackAdAdapterClickEvent("mrec", adUnitId, placement,
                    ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(),
                    ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                networkResponses, ad.getCreativeId(), ad.getRevenue());
            }
        }

        // Expansion and collapse are reported to the internal listener as start and end, with no
        // tracking event.
        @Override
        public void onAdExpanded(final MaxAd ad) {
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdStart();
            }
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdEnd();
            }
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            // Tracking uses the load placement, while the internal listener gets mShowPlacement
            // from the show call.
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = (waterfall != null) ? waterfall.getName() : null;
            int networkResponses = (waterfall != null) ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = (waterfall != null) ? waterfall.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterImpressionEvent("mrec", adUnitId, placement, null, ad.getNetworkName(),
                    waterfallName, networkResponses, latencyMillis, ad.getCreativeId(),
                    ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = (waterfall != null) ? waterfall.getName() : null;
            int networkResponses = (waterfall != null) ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = (waterfall != null) ? waterfall.getLatencyMillis() : -1;

            // The close event carries the time since mShowingTimestamp, whereas load and
            // show-failure events measure from mRequestTimestamp.
            AdEventUtil.trackAdAdapterCloseEvent("mrec", adUnitId, placement,
                    ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(),
                    ad.getRevenue(), getDuration(mShowingTimestamp), mTag,
                    mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(adUnitId, mShowPlacement,
                        ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses,
                        latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = (waterfall != null) ? waterfall.getName() : null;
            int networkResponses = (waterfall != null) ? waterfall.getNetworkResponses().size() : -1;

            AdEventUtil.trackAdAdapterShowFailedEvent("mrec", adUnitId, placement, ad.getSize().toString(),
                    ad.getNetworkName(), waterfallName, networkResponses,  ad.getCreativeId(), error.getMessage(),
                    getDuration(mRequestTimestamp),
                    mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, error.getMessage(), mShowPlacement, ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, networkResponses,  ad.getCreativeId(),
                        getDuration(mRequestTimestamp));
            }
        }
    };

    /**
     * Success and failure both go on to the MAX load; only the local parameter key differs. If
     * destroyAd cleared adView meanwhile, the response is dropped and no load starts.
     */
    private final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            AdEventUtil.trackApsLoadFinishEvent("mrec", adUnitId, placement,
                    null, getDuration(apsRequestTime), "Success",
                    mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", response);
                requestAd();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdEventUtil.trackApsLoadFinishEvent("mrec", adUnitId, placement,
                    null, getDuration(apsRequestTime), "Failed",
                    mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", error);
                requestAd();
            }
        }
    };
}
