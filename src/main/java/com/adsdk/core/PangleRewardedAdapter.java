/*
 * Drives one Pangle rewarded ad through load, show and reward. setTaskListener starts the load and
 * a timeout on the handler. Load success or error cancels the pending timeout, and the timeout
 * reports a failure if neither comes in time. show sets interactionCallback on the main thread;
 * its events go to AdEventUtil under the load placement and to the tracker under the show
 * placement. Dismissal or a failed show calls destroy, which clears the ad, so isValid stays false
 * until another load succeeds.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;

/**
 * Loads and shows one Pangle rewarded ad, the rewarded twin of PangleInterstitialAdapter. Load
 * results go to the LoadListener; show, interaction and reward events go to the tracker.
 */
public class PangleRewardedAdapter extends RewardedAdapter {
    /**
     * Set by a successful load and cleared by destroy; isValid and show test it for null.
     */
    public PAGRewardedAd rewardedAd;
    public final Activity activity;
    /**
     * Receives display, click, reward and close events; when it is null only the AdEventUtil
     * events are sent.
     */
    public final AbstractRewardTracker listener;

    /**
     * Replaced by each setTaskListener call; the load callbacks and the timeout read it when they
     * fire, so they report to the latest listener.
     */
    public AdCallbacks.LoadListener loadListener;
    /**
     * Set on each show and passed to the tracker's events, while the AdEventUtil events keep
     * loadPlacement.
     */
    public String showPlacement;
    public final String loadPlacement;

    /**
     * Bound to the looper of the thread that constructs the adapter. It only carries the load
     * timeout.
     */
    public final Handler handler = new Handler();

    /**
     * requestStartTime is stamped when a load starts and gives the load durations and the
     * show-failure duration; showStartTime is stamped in show and gives the close duration.
     */
    public long requestStartTime, showStartTime;

    /**
     * adFormat and networkName are fixed here to "rewarded" and "Pangle" and tag every event this
     * adapter sends.
     */
    public PangleRewardedAdapter(String adUnitId, Activity activity, String loadPlacement, AbstractRewardTracker listener, long requestTime) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.loadPlacement = loadPlacement;
        this.listener = listener;
        this.requestTime = requestTime;
        this.adFormat = "rewarded";
        this.networkName = "Pangle";
    }

    public long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Does nothing when the remote timeout is zero or negative, so a load then waits for Pangle
     * alone. Otherwise it first drops any earlier timer so a reused adapter never has two, then
     * schedules a failure whose reason is built from layers, e.g. layers 2 gives
     * "2_Floor_Timeout".
     */
    private void startTimeout() {
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.logDebug("Request OxPangleRewardedAd onAdLoadFailed Adapter request timeout");
            if (loadListener != null) {
                loadListener.onAdLoadFailed(this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public boolean isValid() {
        // Cleared by destroy after a dismissal or a failed show, so an ad is shown once.
        return this.rewardedAd != null;
    }

    @Override
    public void reportLoadDuration() {
        // Reports the time since the latest load started, so an ad reported later shows its full
        // age, together with the revenue from that load.
        if (this.listener != null) {
            this.listener.onAdLoaded(this.adUnitId, this.loadPlacement, elapsedSince(this.requestStartTime), null, this.networkName, "", -1, 0L, "", this.revenue);
        }
    }

    @Override
    public void destroy() {
        // Also cancels a pending timeout, so a destroyed adapter sends no later timeout failure.
        this.rewardedAd = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Pangle takes no extra parameters.
     */
    @Override
    public void setExtra(String key, String value) {
    }

    @Override
    public void show(String showPlacement) {
        if (this.rewardedAd != null) {
            this.showPlacement = showPlacement;
            // Report the auction win slightly below the bid price (per thousand, as given)
            this.rewardedAd.win(this.revenue > 0 ? this.revenue * 1000 * 0.99 : 0);
            showStartTime = System.currentTimeMillis();
            // The ad is captured now so the posted task shows this ad even if destroy clears the
            // field before the main thread runs it.
            PAGRewardedAd ad = this.rewardedAd;
            // Pangle's listener is set and the ad shown on the main looper, whatever thread called
            // show.
            new Handler(Looper.getMainLooper()).post(() -> {
                ad.setAdInteractionListener(this.interactionCallback);
                ad.show(this.activity);
            });
        } else if (this.listener != null) {
            // With no loaded ad the tracker gets a display failure with reason "ad is null", and
            // nothing is posted.
            this.listener.onAdDisplayFailed(adUnitId, "ad is null", showPlacement, "", this.networkName, "pangle", 0, this.creativeId, 0L);
        }
    }

    @Override
    public void setTaskListener(AdCallbacks.LoadListener listener) {
        loadListener = listener;
        // Stamped before the timer and the load so every duration reported for this load counts
        // from here.
        requestStartTime = System.currentTimeMillis();
        // The timer starts before loadAd so it also covers a load that never calls back.
        startTimeout();

        AdEventUtil.trackAdAdapterRequestEvent(this.adFormat, this.adUnitId, this.loadPlacement, layers, this.requestTime);

        PAGRewardedAd.loadAd(this.adUnitId, new PAGRewardedRequest(), new PAGRewardedAdLoadListener() {
            @Override
            public void onAdLoaded(PAGRewardedAd pagRewardedAd) {
                AdLogger.logDebug("OxPangleRewardedAd onAdLoaded, " + adUnitId);
                // Cancels the timeout so the load listener is not told of a failure after this
                // success.
                handler.removeCallbacksAndMessages(null);
                // Stored before the listener is called so isValid is already true when the
                // listener reacts.
                rewardedAd = pagRewardedAd;

                // A missing or non-numeric price gives revenue 0; else the price is per thousand.
                Object price = pagRewardedAd.getExtraInfo("price");
                if (price != null && AppUtils.isDouble(price.toString())) {
                    // E.g. price "12.5" gives revenue 0.0125, which show later passes to win as
                    // 0.0125 × 1000 × 0.99 = 12.375.
                    revenue = Double.parseDouble(price.toString()) / 1000;
                } else {
                    revenue = 0;
                }

                AdEventUtil.trackAdAdapterLoadedEvent(adFormat, adUnitId, loadPlacement, elapsedSince(requestStartTime), "", networkName, "", 0, 0, creativeId, revenue, requestTime);
                if (loadListener != null) {
                    loadListener.onAdLoaded(PangleRewardedAdapter.this);
                }
            }

            @Override
            public void onError(int code, String message) {
                AdLogger.logDebug("OxPangleRewardedAd onError : " + message);
                AdEventUtil.trackAdAdapterLoadFailedEvent(adFormat, adUnitId, loadPlacement, message, elapsedSince(requestStartTime), requestTime);
                // Cancels the timeout so the load listener gets this failure only, not a second
                // one from the timer.
                handler.removeCallbacksAndMessages(null);
                if (loadListener != null) {
                    loadListener.onAdLoadFailed(PangleRewardedAdapter.this, message);
                }
            }
        });
    }

    /**
     * Set on the ad in show; each event goes first to AdEventUtil with the show tag adShowTag,
     * then to the tracker.
     */
    public PAGRewardedAdInteractionCallback interactionCallback = new PAGRewardedAdInteractionCallback() {
        @Override
        public void onAdShowed() {
            AdEventUtil.trackAdAdapterImpressionEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, 0L, "", revenue, requestTime, adShowTag);
            // The impression also logs its revenue separately through AdEventUtil.
            AdEventUtil.logPangleImpressionRevenue(adUnitId, revenue, adFormat, networkName, loadPlacement, requestTime, adShowTag);
            if (listener != null) {
                listener.onAdDisplayed(adUnitId, showPlacement, null, networkName, "", -1, 0L, "", revenue);
            }
        }

        @Override
        public void onAdClicked() {
            AdEventUtil.trackAdAdapterClickEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", revenue, requestTime, adShowTag);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showPlacement, null, networkName, "", -1, "", revenue);
            }
        }

        @Override
        public void onUserEarnedReward(PAGRewardItem item) {
            AdEventUtil.trackAdAdapterGottenCredit(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", revenue, requestTime, adShowTag);
            if (listener != null) {
                // The reward's label and amount are copied from Pangle's reward item.
                AdReward reward = new AdReward();
                reward.setLabel(item.getRewardName());
                reward.setAmount(item.getRewardAmount());
                listener.trackReward(reward, adUnitId, showPlacement, networkName, "", -1, "", revenue);
            }
        }

        @Override
        public void onAdDismissed() {
            // The close duration counts from show, e.g. show at 10000 ms and dismissal at 40000 ms
            // give 30000.
            AdEventUtil.trackAdAdapterCloseEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, 0L, "", revenue, elapsedSince(showStartTime), requestTime, adShowTag);
            if (listener != null) {
                listener.onAdClosed(adUnitId, showPlacement, null, networkName, "", -1, 0L, "", revenue, elapsedSince(showStartTime));
            }
            // Clearing the ad after the close events makes isValid false, so the same ad is not
            // shown twice.
            destroy();
        }

        @Override
        public void onAdShowFailed(PAGErrorModel error) {
            // The duration here counts from the load start, not from show.
            AdEventUtil.trackAdAdapterShowFailedEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", error.getErrorMessage(), elapsedSince(requestStartTime), requestTime, adShowTag);
            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, error.getErrorMessage(), showPlacement, null, networkName, "", -1, "", elapsedSince(requestStartTime));
            }
            // A failed show also drops the ad, so the next show needs a new load.
            destroy();
        }
    };
}
