/*
 * Loads and shows one MAX rewarded ad for a unit, reporting each stage to analytics events and to
 * an optional reward tracker. setTaskListener must run first: it creates the MaxRewardedAd once,
 * then either requests an APS bid, whose callback attaches the result and starts the load, or sets
 * an optional price floor and loads directly. loadAd arms a timeout on the shared handler, which
 * load results and destroy cancel; the result or the timeout reaches the load listener. show calls
 * showAd from a delayed task, and the MAX listener turns display, click, close and reward
 * callbacks into events.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RewardedAdAdapter extends RewardedAdapter {

    public final Activity activity;
    public final String loadPlacement;
    /**
     * Raw map whose entries applyExtraParameters copies onto the ad as String keys and values when
     * the ad is first created.
     */
    public final HashMap maxExtraParameters;
    /**
     * Set only when a delayed show task runs; tracker callbacks use it, while analytics events
     * keep using loadPlacement.
     */
    public String showPlacement;
    public final AbstractRewardTracker trackingListener;
    /**
     * Even when true, the APS path runs only if OxApsAdManager also allows it for the activity.
     */
    public final boolean apsEnabled;

    public long loadStartMillis;
    /**
     * Set when show is called, before the delay, and used for the close duration.
     */
    public long showStartTime;

    /**
     * Replaced on every setTaskListener call; receives the loaded, failed and timeout results.
     */
    public AdCallbacks.LoadListener loadListener;
    /**
     * Start of the APS request, used for the elapsed time in the APS finish event.
     */
    public long apsStartTime;
    /**
     * Created lazily in setTaskListener and nulled by destroy; the APS callbacks, show and
     * setExtra skip their work while it is null.
     */
    public volatile MaxRewardedAd rewardedAd;
    /**
     * Zero means no floor for the current load; setTaskListener resets it to zero before each load
     * and sets it only on the direct path.
     */
    public double floorPrice = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so the
     * timeout runs on that thread. removeCallbacksAndMessages(null) drops every pending task on
     * it, not only the timeout.
     */
    public final Handler handler = new Handler(); // 创建 Handler 对象

    public RewardedAdAdapter(String adUnitId, Activity activity, String loadPlacement,
                             int layers,
                             HashMap maxExtraParameters,
                             AbstractRewardTracker trackingListener, boolean apsEnabled, long requestTime,
                             List<String> adUnitIds,
                             float delay,
                             double floorRevenue,
                             String mediationTag) {
        // Fills fields inherited from RewardedAdapter and fixes the format as "rewarded"; no ad
        // object exists until setTaskListener.
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.loadPlacement = loadPlacement;
        this.layers = layers;
        this.maxExtraParameters = maxExtraParameters;
        this.trackingListener = trackingListener;
        this.apsEnabled = apsEnabled;
        this.requestTime = requestTime;
        this.adUnitIds = adUnitIds;
        this.adFormat = "rewarded";
        this.delay = delay;
        this.floorRevenue = floorRevenue;
        this.mediationTag = mediationTag;
    }

    /**
     * Both outcomes still load the MAX ad: success attaches the bid response and failure attaches
     * the error, each under its own local extra key, before calling loadAd. If destroy ran while
     * the APS request was pending, rewardedAd is null, no load starts and no timeout is armed.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");
            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, loadPlacement, null,
                    getElapsedTime(apsStartTime), "Success", requestTime);
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                loadAd();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");
            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, loadPlacement, null,
                    getElapsedTime(apsStartTime), "Failed", requestTime);
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                loadAd();
            }
        }
    };

    /**
     * Analytics events use loadPlacement while tracker calls use showPlacement. When the ad has no
     * waterfall info, the name is null and the response count and latency are sent as -1.
     */
    public final MaxRewardedAdListener adListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded, " + adUnitId);
            RewardedAdAdapter.this.maxAd = maxAd;
            creativeId = maxAd.getCreativeId();
            networkName = maxAd.getNetworkName();
            // With floorPrice 3.0 and a reported revenue of 0.0025, floorPrice / 1000 is 0.003, so
            // revenue becomes 0.003; the loaded event below still sends the reported 0.0025. With
            // no floor the reported value is kept.
            revenue = floorPrice == 0 ? maxAd.getRevenue() : Math.max(maxAd.getRevenue(), floorPrice / 1000);
            // 移除超时回调
            handler.removeCallbacksAndMessages(null);
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded");

            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;

            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request onAdLoaded, waterfallName == " + waterfallName);

            int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterLoadedEvent("rewarded", adUnitId, loadPlacement,
                    getElapsedTime(loadStartMillis), null, networkName, waterfallName, networkResponseCount,
                    latencyMillis,
                    creativeId, maxAd.getRevenue(), requestTime, formatPrice(floorPrice));
            // The listener is told only after the fields above are set, so it can read the stored
            // ad, network and revenue.
            if (loadListener != null) {
                loadListener.onAdLoaded(RewardedAdAdapter.this);
            }
        }

        // The parameter adUnitId shadows the field, so the failed event carries the id MAX passed
        // in.
        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed " + maxError.getMessage());
            handler.removeCallbacksAndMessages(null);

            AdEventUtil.trackAdAdapterLoadFailedEvent("rewarded", adUnitId, loadPlacement,
                    maxError.getMessage(), getElapsedTime(loadStartMillis), requestTime);
            if (loadListener != null) {
                loadListener.onAdLoadFailed(RewardedAdAdapter.this, maxError.getMessage());
            }
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed");
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;

            int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

            // Values come from the displayed ad, not from the fields saved at load time.
            AdEventUtil.trackAdAdapterImpressionEvent("rewarded", adUnitId, loadPlacement,
                    null, maxAd.getNetworkName(), waterfallName,
                    networkResponseCount, latencyMillis,
                    maxAd.getCreativeId(), maxAd.getRevenue(),
                    requestTime, adShowTag);

            if (trackingListener != null) {
                trackingListener.onAdDisplayed(adUnitId, showPlacement,
                        null, maxAd.getNetworkName(), waterfallName, networkResponseCount, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            // Uses the ad stored at load time, which is null after destroy, with "Max" as the
            // close type and an empty error message.
            trackCloseEvent(RewardedAdAdapter.this.maxAd, "Max", "");
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            final int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            // The close duration runs from showStartTime, so it includes the 100 ms wait before
            // showAd.
            AdEventUtil.trackAdAdapterCloseEvent("rewarded", adUnitId, loadPlacement, null,
                    maxAd.getNetworkName(), waterfallName,
                    networkResponseCount, latencyMillis,
                    maxAd.getCreativeId(), maxAd.getRevenue(),
                    getElapsedTime(showStartTime), requestTime, adShowTag);
            if (trackingListener != null) {
                trackingListener.onAdClosed(adUnitId, showPlacement,
                        null, maxAd.getNetworkName(), waterfallName, networkResponseCount, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue(), getElapsedTime(showStartTime));
            }
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            final int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("rewarded", adUnitId, loadPlacement,
                    null, maxAd.getNetworkName(), waterfallName,
                    networkResponseCount, maxAd.getCreativeId(),
                    maxAd.getRevenue(), requestTime, adShowTag);
            if (trackingListener != null) {
                trackingListener.onAdClicked(adUnitId, showPlacement,
                        null, maxAd.getNetworkName(), waterfallName, networkResponseCount, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        // Elapsed time here runs from loadStartMillis rather than showStartTime, and the tracker
        // gets the unit id from the ad itself.
        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            final int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, loadPlacement,
                    null, maxAd.getNetworkName(), waterfallName,
                    networkResponseCount, maxAd.getCreativeId(),
                    maxError.getMessage(), getElapsedTime(loadStartMillis), requestTime, adShowTag);
            if (trackingListener != null) {
                trackingListener.onAdDisplayFailed(maxAd.getAdUnitId(), maxError.getMessage(), showPlacement,
                        null, maxAd.getNetworkName(), waterfallName, networkResponseCount, maxAd.getCreativeId(), getElapsedTime(loadStartMillis));
            }
        }

        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            final int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            // The credit event is sent whether or not a tracker exists; the MAX reward's label and
            // amount are copied into an AdReward only for the tracker.
            AdEventUtil.trackAdAdapterGottenCredit("rewarded", adUnitId, loadPlacement, null,
                    maxAd.getNetworkName(), waterfallName,
                    networkResponseCount, maxAd.getCreativeId(),
                    maxAd.getRevenue(), requestTime, adShowTag);
            if (trackingListener != null) {
                AdReward reward = new AdReward();
                reward.setLabel(maxReward.getLabel());
                reward.setAmount(maxReward.getAmount());
                trackingListener.trackReward(reward, adUnitId, showPlacement,
                        maxAd.getNetworkName(), waterfallName, networkResponseCount, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }
    };

    /**
     * Requires rewardedAd to be set, which setTaskListener does. loadStartMillis is the base for
     * the loaded, failed and show-failed elapsed times. The request event carries floor and delay
     * only when a floor is set.
     */
    private void loadAd() {
        if (floorPrice == 0) {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, loadPlacement, layers, requestTime);
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, loadPlacement, layers, requestTime, formatPrice(floorPrice), delay);
        }
        // Recorded before the timeout is armed and the MAX load starts, so the elapsed times cover
        // the whole load.
        loadStartMillis = System.currentTimeMillis();
        scheduleTimeout();
        prepare(activity);
        rewardedAd.loadAd();
    }

    /**
     * Reads the timeout from remote config, and zero or negative means none is armed. Any earlier
     * pending task is removed first so only one timeout waits. On expiry the failure reason is
     * built from the layer count, so layers 2 gives "2_Floor_Timeout".
     */
    private void scheduleTimeout() {
        long timeoutMills = OxRemoteConfigHelper.getTimeoutMill();
        if (timeoutMills <= 0) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed Adapter request timeout");
            if (loadListener != null) {
                loadListener.onAdLoadFailed(RewardedAdAdapter.this, layers + "_Floor_Timeout");
            }
        }, timeoutMills);
    }

    @Override
    public boolean isValid() {
        // False before setTaskListener, after destroy, or until MAX reports the ad ready.
        return rewardedAd != null && rewardedAd.isReady();
    }

    public long getElapsedTime(long startTime) {
        // Uses wall-clock time, so a device clock change during a load or show skews the result.
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public void reportLoadDuration() {
        // Does nothing until an ad has loaded and a tracker exists. The elapsed time is measured
        // when this is called, not when the ad loaded, so the caller's timing decides the value.
        if (trackingListener != null && maxAd != null) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            final String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;

            final int networkResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            trackingListener.onAdLoaded(adUnitId, loadPlacement, getElapsedTime(loadStartMillis), null, maxAd.getNetworkName(), waterfallName, networkResponseCount, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        handler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    @Override
    public void setTaskListener(AdCallbacks.LoadListener listener) {
        this.loadListener = listener;
        // Setup happens once per adapter; later calls reuse the ad with the listener, extras and
        // settings from the first call.
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
            rewardedAd.setListener(adListener);
            applyExtraParameters(rewardedAd);
            PubMaticBridge.getInstance().invokeRewardedTest(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());
            // With automatic retries off, a failed attempt reaches onAdLoadFailed instead of being
            // retried inside MAX, and the timeout covers that single attempt.
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
        }
        // Reset so a floor from an earlier load never carries over; the APS path keeps it at zero.
        floorPrice = 0;

        if (OxApsAdManager.getInstance().shouldLoadApsRewarded(activity) && apsEnabled) {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd Aps " + adUnitId + ", Layers" + layers);
            AdEventUtil.trackApsLoadRequestEvent("rewarded", adUnitId, loadPlacement, requestTime);
            apsStartTime = System.currentTimeMillis();
            OxApsAdManager.getInstance().loadApsRewardAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            AdLogger.logDebugTagged("OxMaxRewardedAd", "Request MaxRewardedAd " + adUnitId + ", Layers : " + layers + ", FloorRevenue : " + floorRevenue + ", JumpHeightPer : " + delay);
            // A floor applies only when delay is non-negative, this unit is listed in adUnitIds
            // and floorRevenue is positive; the unit's ad cache is then disabled. For example,
            // floorRevenue 0.002 and delay 0.5 give 0.002 × 1.5 × 1000 = 3.0, sent as "3.00".
            if (delay >= 0 && adUnitIds.contains(adUnitId) && floorRevenue > 0) {
                AdSdkManager.getInstance().disableAdCache(adUnitId);
                // floor price per thousand impressions, raised by the jump height percentage
                floorPrice = floorRevenue * (delay + 1) * 1000;
                AdLogger.logDebug("floorPrice : " + floorPrice);
                rewardedAd.setExtraParameter("jC7Fp", formatPrice(floorPrice));
            }
            loadAd();
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale; 3.0 becomes
     * "3.00" and 1234.5678 becomes "1234.57".
     */
    private String formatPrice(double price) {
        return String.format(Locale.US, "%.2f", price);
    }

    @Override
    public void show(String placement) {
        showStartTime = System.currentTimeMillis();
        // Showing runs 100 ms later. showPlacement and the revenue listener are set before showAd, so
        // impression, close, click and revenue events carry this placement. The revenue listener
        // is replaced on every show.
        new Handler().postDelayed(() -> {
            showPlacement = placement;
            // If destroy ran during the wait, the task does nothing.
            if (rewardedAd != null) {
                rewardedAd.setRevenueListener(ad -> {
                    // showPlacement and floorPrice are read when MAX reports revenue, not when the
                    // listener is set.
                    AdEventUtil.logMaxImpressionRevenue(ad, showPlacement, requestTime, adShowTag, floorPrice == 0 ? null : formatPrice(floorPrice), delay);
                });
                AdLogger.logDebug("NetworkName: " + getMaxAd().getNetworkName() + ", adUnitId: " + adUnitId);
                // showPlacement was set just above, so the tracker callbacks for this show carry
                // the same placement.
                rewardedAd.showAd(placement, activity);
            }
        }, 100);
    }

    /**
     * maxExtraParameters must not be null. Its keys and values are read as Strings, so any other
     * type fails with ClassCastException here.
     */
    public void applyExtraParameters(MaxRewardedAd rewardedAd) {
        if (!maxExtraParameters.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = maxExtraParameters.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                rewardedAd.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    private void trackCloseEvent(MaxAd ad, String closeType, String errorMsg) {
        // With a null ad, the network and unit id are sent as empty strings.
        if (ad != null) {
            AdEventUtil.trackAdCloseEventTest("rewarded", ad.getNetworkName(), closeType, ad.getAdUnitId(), errorMsg);
        } else {
            AdEventUtil.trackAdCloseEventTest("rewarded", "", closeType, "", errorMsg);
        }
    }

    @Override
    public void setExtra(String key, String value) {
        // Ignored before setTaskListener creates the ad and after destroy.
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
    }
}
