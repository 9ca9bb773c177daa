/*
 * Drives one MAX interstitial through repeated load and show cycles. setTaskListener is the entry
 * point. On first use it builds the MAX ad with its listeners and extras, then resets the floor
 * and either asks APS for a bid or may set a floor before calling loadAd. When APS is used, its
 * callback attaches the result and calls loadAd. loadAd tracks the request, arms a timeout and
 * starts the MAX load. adListener cancels that timeout and reports the result to the task
 * listener. show posts the display to the main thread after a delay, and destroy releases the ad
 * so the next setTaskListener builds a fresh one. floorPrice is shared state, read by the load
 * report and the revenue listener.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads and shows one MAX interstitial for one ad unit, the interstitial twin of
 * RewardedAdAdapter. Load results go to the AdTaskListener; display, click and close go to event
 * tracking and the helper's listener.
 *
 * Fields of AdTask it reads on every load, so that a reused task gets the new values: frequency
 * (its layer), loadStartTime (the request tag), extraParameters (the explored ids), bidPrice (the
 * floor's revenue), delay (the ratio above the floor); requestTimestamp is the show tag.
 */
public class NetworkInterstitialAdTask extends AdLoadCallback {

    /**
     * Used for the APS eligibility check, prepare and showing.
     */
    public final Activity activity;
    public final String loadPlacement;
    /**
     * Raw map of String keys to String values, since applyExtraParameters casts both; it is
     * applied when a MAX ad is created and extended by setExtra.
     */
    public final HashMap maxExtraParameters;
    public final BaseLoadCallback listener;
    public final boolean apsEnabled;

    /**
     * Replaced on every setTaskListener; load results and timeouts are dropped while it is null.
     */
    public AdTaskListener taskListener;
    /**
     * Volatile because the delayed show runnable reads it on the main thread while destroy may
     * clear it.
     */
    public volatile MaxInterstitialAd interstitialAd;
    /**
     * Set by show and read by the display, click, close and revenue reports.
     */
    public String showPlacement;
    /**
     * Start of the current MAX load, the base for load and show-failure durations.
     */
    public long loadStartMillis;
    public long showStartTime;
    public long apsStartTime;
    /**
     * Floor in revenue per thousand impressions; 0 means no floor. It is reset on every
     * setTaskListener.
     */
    public double floorPrice = 0;
    /**
     * Bound to the looper of the thread that builds the task; it only carries the load timeout.
     */
    public final Handler handler = new Handler();

    /**
     * Builds no ad; the MAX ad is made on the first setTaskListener.
     */
    public NetworkInterstitialAdTask(String adUnitId, Activity activity, String placement, int layers,
                                     HashMap extraParameters, BaseLoadCallback listener, boolean apsEnabled,
                                     long requestTag, List<String> exploredIds, float ratio, double floorRevenue,
                                     String placementName) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.loadPlacement = placement;
        this.frequency = layers;
        this.maxExtraParameters = extraParameters;
        this.listener = listener;
        this.apsEnabled = apsEnabled;
        this.loadStartTime = requestTag;
        this.extraParameters = exploredIds;
        this.delay = ratio;
        this.bidPrice = floorRevenue;
        this.mediationTag = placementName;
        this.adFormat = "interstitial";
    }

    /**
     * Both outcomes attach the APS result as a local extra and continue with the MAX load, so the
     * request goes out with or without a bid. After destroy, no load follows.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, loadPlacement, null,
                    elapsedSince(apsStartTime), "Success", loadStartTime);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_response", response);
                // On the APS path floorPrice stays 0, because setTaskListener returns before the
                // floor step, so the request is tracked without a floor.
                loadAd();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, loadPlacement, null,
                    elapsedSince(apsStartTime), "Failed", loadStartTime);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_error", error);
                loadAd();
            }
        }
    };

    public final MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            AdLogger.logDebugTagged("OxMaxInterstitialAd", "Request MaxInterstitialAd onAdLoaded, " + adUnitId);
            // Cancels the pending timeout so it cannot report a failure after this success.
            handler.removeCallbacksAndMessages(null);
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            // With a floor, the revenue counts at least the floor per impression (floorPrice is per
            // thousand).
            revenue = floorPrice == 0 ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000);
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, loadPlacement,
                    elapsedSince(loadStartMillis), null, networkName, waterfallName(waterfall), networkResponses(waterfall),
                    latencyMillis(waterfall), creativeId, ad.getRevenue(), loadStartTime, formatPrice(floorPrice));
            if (taskListener != null) {
                taskListener.onAdLoaded(NetworkInterstitialAdTask.this);
            }
        }

        @Override
        public void onAdLoadFailed(String id, MaxError error) {
            AdLogger.logDebugTagged("OxMaxInterstitialAd", "Request MaxInterstitialAd onAdLoadFailed " + error.getMessage());
            // The timeout is cancelled here too, so this failure is the one reported.
            handler.removeCallbacksAndMessages(null);
            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, loadPlacement, error.getMessage(),
                    elapsedSince(loadStartMillis), loadStartTime);
            if (taskListener != null) {
                taskListener.onAdLoadFailed(NetworkInterstitialAdTask.this, error.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            AdEventUtil.trackAdAdapterImpressionEvent("interstitial", adUnitId, loadPlacement, null, ad.getNetworkName(),
                    waterfallName(waterfall), networkResponses(waterfall), latencyMillis(waterfall), ad.getCreativeId(),
                    ad.getRevenue(), loadStartTime, requestTimestamp);
            if (listener != null) {
                // The helper's listener gets the show placement, while the tracked events use the
                // load placement.
                listener.onAdDisplayed(adUnitId, showPlacement, null, ad.getNetworkName(), waterfallName(waterfall),
                        networkResponses(waterfall), latencyMillis(waterfall), ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, loadPlacement, null, ad.getNetworkName(),
                    waterfallName(waterfall), networkResponses(waterfall), latencyMillis(waterfall), ad.getCreativeId(),
                    ad.getRevenue(), elapsedSince(showStartTime), loadStartTime, requestTimestamp);
            if (listener != null) {
                // The close duration runs from showStartTime, which show sets when the display is
                // queued rather than when it appears.
                listener.onAdClosed(adUnitId, showPlacement, null, ad.getNetworkName(), waterfallName(waterfall),
                        networkResponses(waterfall), latencyMillis(waterfall), ad.getCreativeId(), ad.getRevenue(),
                        elapsedSince(showStartTime));
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, loadPlacement, null, ad.getNetworkName(),
                    waterfallName(waterfall), networkResponses(waterfall), ad.getCreativeId(), ad.getRevenue(),
                    loadStartTime, requestTimestamp);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showPlacement, null, ad.getNetworkName(), waterfallName(waterfall),
                        networkResponses(waterfall), ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, loadPlacement, null, ad.getNetworkName(),
                    waterfallName(waterfall), networkResponses(waterfall), ad.getCreativeId(), error.getMessage(),
                    elapsedSince(loadStartMillis), loadStartTime, requestTimestamp);
            if (listener != null) {
                // The show-failure duration is measured from the start of the load, not from the
                // show.
                listener.onAdDisplayFailed(adUnitId, error.getMessage(), showPlacement, null, ad.getNetworkName(),
                        waterfallName(waterfall), networkResponses(waterfall), ad.getCreativeId(),
                        elapsedSince(loadStartMillis));
            }
        }
    };

    /**
     * The MAX ad is made once and reused; each call loads it again with the task's current floor.
     * On the last ad unit, with APS on, the APS bid comes first and its callback starts the load.
     */
    @Override
    public void setTaskListener(AdTaskListener adTaskListener) {
        this.taskListener = adTaskListener;
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitId);
            interstitialAd.setListener(adListener);
            // Reads floorPrice, showPlacement and requestTimestamp when revenue arrives, so it
            // reports the latest load and show; a zero floor is passed as null.
            interstitialAd.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, showPlacement, loadStartTime,
                    requestTimestamp, floorPrice == 0 ? null : formatPrice(floorPrice), delay));
            // Extras are copied only when the ad is created; later keys reach it through setExtra.
            applyExtraParameters(interstitialAd);
            PubMaticBridge.getInstance().invokeInterstitialTest(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());
            // Set after the copied extras, so this value wins over a key of the same name in the
            // map.
            interstitialAd.setExtraParameter("disable_auto_retries", "true");
        }
        // Cleared on each call so a floor from the previous load does not carry over.
        floorPrice = 0;

        // Returns early on this path, leaving the load to apsCallback once the bid resolves.
        if (apsEnabled && OxApsAdManager.getInstance().shouldLoadApsInterstitial(activity)) {
            AdLogger.logDebugTagged("OxMaxInterstitialAd", "Request MaxInterstitialAd Aps " + adUnitId + ", Layers" + frequency);
            AdEventUtil.trackApsLoadRequestEvent("interstitial", adUnitId, loadPlacement, loadStartTime);
            apsStartTime = System.currentTimeMillis();
            OxApsAdManager.getInstance().loadApsInterstitialAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
            return;
        }
        // An explored ad unit asks for more than the floor's revenue, raised by its ratio.
        if (delay >= 0 && extraParameters != null && extraParameters.contains(adUnitId) && bidPrice > 0) {
            AdSdkManager.getInstance().disableAdCache(adUnitId);
            floorPrice = bidPrice * (delay + 1) * 1000;
            interstitialAd.setExtraParameter("jC7Fp", formatPrice(floorPrice));
        }
        loadAd();
    }

    private void loadAd() {
        AdLogger.logDebugTagged("OxMaxInterstitialAd", "Request MaxInterstitialAd " + adUnitId + ", Layers : " + frequency + ", FloorPrice : " + floorPrice);
        // The floored request event also carries the formatted floor and the ratio.
        if (floorPrice == 0) {
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, loadPlacement, frequency, loadStartTime);
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, loadPlacement, frequency, loadStartTime, formatPrice(floorPrice), delay);
        }
        // Taken just before the timeout is armed, so both count from the same moment.
        loadStartMillis = System.currentTimeMillis();
        startTimeout();
        prepare(activity);
        interstitialAd.loadAd();
    }

    /**
     * Reports "<layer>_Floor_Timeout" when the load takes longer than the remote timeout; a
     * timeout of 0 or less turns it off.
     */
    private void startTimeout() {
        // Read on every load, so a changed remote timeout applies to the next request.
        long timeoutMillis = OxRemoteConfigHelper.getTimeoutMill();
        if (timeoutMillis <= 0) {
            return;
        }
        // Drops any pending timeout so at most one is queued.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.logDebugTagged("OxMaxInterstitialAd", "Request MaxInterstitialAd onAdLoadFailed Adapter request timeout");
            if (taskListener != null) {
                // Example: frequency 2 reports "2_Floor_Timeout". The MAX load itself is not
                // cancelled.
                taskListener.onAdLoadFailed(NetworkInterstitialAdTask.this, frequency + "_Floor_Timeout");
            }
        }, timeoutMillis);
    }

    @Override
    public boolean isValid() {
        // Needs both a live ad and MAX readiness; after destroy it is false.
        return interstitialAd != null && interstitialAd.isReady();
    }

    /**
     * Reports this task's loaded ad to the helper again.
     */
    @Override
    public void reportLoadDuration() {
        // Needs maxAd from a successful load. The duration runs up to this call, and the revenue
        // is the floor-adjusted value.
        if (listener != null && maxAd != null) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            listener.onAdLoaded(adUnitId, loadPlacement, elapsedSince(loadStartMillis), null, maxAd.getNetworkName(),
                    waterfallName(waterfall), networkResponses(waterfall), latencyMillis(waterfall),
                    maxAd.getCreativeId(), revenue);
        }
    }

    /**
     * Shows the loaded ad under the given placement, 100 ms later on the main thread so that the
     * helper activity is up first.
     */
    @Override
    public void show(String showPlacement) {
        // Stored before the delay so the display, click and close reports carry this placement.
        this.showPlacement = showPlacement;
        showStartTime = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Read once from the volatile field, so a destroy during the delay cannot clear it
            // between the check and the call.
            MaxInterstitialAd ad = interstitialAd;
            if (ad != null) {
                ad.showAd(showPlacement, activity);
            } else if (listener != null) {
                // Without an ad, a show failure is reported with -1 responses and no waterfall
                // name.
                listener.onAdDisplayFailed(adUnitId, "ad is null", showPlacement, null, networkName, null, -1, creativeId,
                        elapsedSince(loadStartMillis));
            }
        }, 100);
    }

    /**
     * Releases the MAX ad; the next load makes a new one.
     */
    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Cleared so isValid turns false and the next setTaskListener builds a new MAX ad.
            interstitialAd = null;
        }
        // Cancels any pending timeout so a released task reports no late failure.
        handler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    @Override
    public void setExtra(String key, String value) {
        if (interstitialAd != null) {
            interstitialAd.setExtraParameter(key, value);
        }
        // Also kept in the map, so a MAX ad built after destroy receives the value through
        // applyExtraParameters.
        maxExtraParameters.put(key, value);
    }

    public void applyExtraParameters(MaxInterstitialAd ad) {
        // Every key and value must be a String, or the casts below throw ClassCastException.
        for (Object item : maxExtraParameters.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            ad.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
        }
    }

    public long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    private String formatPrice(double price) {
        // Locale.US keeps a decimal point whatever the device locale: 3.0 becomes "3.00".
        return String.format(Locale.US, "%.2f", price);
    }

    private static String waterfallName(MaxAdWaterfallInfo waterfall) {
        return waterfall != null ? waterfall.getName() : null;
    }

    private static int networkResponses(MaxAdWaterfallInfo waterfall) {
        // -1 stands for absent waterfall information, as it does in latencyMillis.
        return waterfall != null ? waterfall.getNetworkResponses().size() : -1;
    }

    private static long latencyMillis(MaxAdWaterfallInfo waterfall) {
        return waterfall != null ? waterfall.getLatencyMillis() : -1;
    }
}
