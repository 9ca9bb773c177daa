/*
 * Loads and shows a Pangle interstitial. setTaskListener arms a timeout, tracks the request and
 * starts the load at once. The anonymous load listener stores the ad and its revenue, cancels the
 * timeout and reports to the AdTaskListener. show reports the win price and displays the ad on the
 * main thread. interactionCallback forwards events to tracking and to the BaseLoadCallback, and it
 * calls destroy after a dismissal or a show failure, so isValid turns false and a fresh load is
 * needed.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PangleInterstitialAdapter extends AdLoadCallback {
    public PAGInterstitialAd interstitialAd;
    public final Activity activity;
    public final BaseLoadCallback listener;

    public AdTaskListener taskListener;
    public String showPlacement;
    public final String loadPlacement;

    /**
     * Bound to the constructing thread's looper; only the timeout runnable is posted here.
     */
    public final Handler handler = new Handler();

    public long requestStartTime, showStartTime;

    public PangleInterstitialAdapter(String adUnitId, Activity activity, String loadPlacement, BaseLoadCallback listener, long loadStartTime) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.loadPlacement = loadPlacement;
        this.listener = listener;
        this.loadStartTime = loadStartTime;
        this.adFormat = "interstitial";
        this.networkName = "Pangle";
    }

    public long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    private void startTimeout() {
        AdLogger.logDebug("OxPangleInterstitialAd TimeOut " + OxRemoteConfigHelper.getTimeoutMill());
        // A remote timeout of zero or less means no timeout is armed.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // Drops any earlier timeout so only the newest request can time out.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.logDebug("Request OxPangleInterstitialAd onAdLoadFailed Adapter request timeout");
            if (taskListener != null) {
                taskListener.onAdLoadFailed(this, frequency + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public boolean isValid() {
        // Valid only while an ad is held. destroy clears it, so a dismissed or failed ad cannot
        // be shown a second time.
        return this.interstitialAd != null;
    }

    @Override
    public void reportLoadDuration() {
        if (this.listener != null) {
            // Duration is measured from the last setTaskListener call up to the moment this method
            // runs.
            this.listener.onAdLoaded(this.adUnitId, this.loadPlacement, elapsedSince(this.requestStartTime), null, this.networkName, "", -1, 0L, "", this.revenue);
        }
    }

    @Override
    public void destroy() {
        if (this.interstitialAd != null) {
            // Only the reference is dropped; the timeout is cancelled as well so no late failure
            // is reported.
            this.interstitialAd = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void show(String showPlacement) {
        if (this.interstitialAd != null) {
            // The placement is stored only when an ad exists; the failure branch reports the
            // argument directly.
            this.showPlacement = showPlacement;

            // Report the auction win slightly below the bid price (per thousand, as given)
            this.interstitialAd.win(this.revenue > 0 ? this.revenue * 1000 * 0.99 : 0);
            // Taken before the post, so close durations include the wait for the main thread.
            showStartTime = System.currentTimeMillis();
            // Showing is posted to the main looper because it starts UI on the given activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                this.interstitialAd.setAdInteractionListener(this.interactionCallback);
                this.interstitialAd.show(this.activity);
            });

        } else {
            if (this.listener != null) {
                // Unlike the SDK callbacks, this failure report passes a zero duration and the
                // stored creativeId.
                this.listener.onAdDisplayFailed(adUnitId, "ad is null", showPlacement, "", this.networkName, "pangle", 0, this.creativeId, 0L);
            }
        }

    }

    @Override
    public void setTaskListener(AdTaskListener listener) {
        taskListener = listener;
        requestStartTime = System.currentTimeMillis();
        // Unlike the banner helper, there is no SDK initialization check here, so the timeout
        // starts immediately.
        startTimeout();

        AdEventUtil.trackAdAdapterRequestEvent(this.adFormat, this.adUnitId, this.loadPlacement, frequency, this.loadStartTime);

        PAGInterstitialRequest request = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(this.adUnitId, request, new PAGInterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
                AdLogger.logDebug("OxPangleInterstitialAd onAdLoaded, " + adUnitId);
                handler.removeCallbacksAndMessages(null);
                // Stored before the task listener is notified, so isValid is already true inside
                // that callback.
                interstitialAd = pagInterstitialAd;

                Object price = pagInterstitialAd.getExtraInfo("price");
                if (price != null && AppUtils.isDouble(price.toString())) {
                    // Example: a price of 4 gives revenue 0.004, and show later reports 0.004 *
                    // 1000 * 0.99 = 3.96 as the win price.
                    revenue = Double.parseDouble(price.toString()) / 1000;
                } else {
                    revenue = 0;
                }

                AdEventUtil.trackAdAdapterLoadedEvent(adFormat, adUnitId, loadPlacement, elapsedSince(requestStartTime), "", networkName, "", 0, 0, creativeId, revenue, loadStartTime);
                if (taskListener != null) {
                    taskListener.onAdLoaded(PangleInterstitialAdapter.this);
                }
            }

            @Override
            public void onError(int code, String message) {
                AdLogger.logDebug("OxPangleInterstitialAd onError : " + message);
                AdEventUtil.trackAdAdapterLoadFailedEvent(adFormat, adUnitId, loadPlacement, message, elapsedSince(requestStartTime), loadStartTime);

                // Cancels the timeout so the failure is reported only once through this path.
                handler.removeCallbacksAndMessages(null);
                if (taskListener != null) {
                    taskListener.onAdLoadFailed(PangleInterstitialAdapter.this, message);
                }
            }
        });
    }

    public PAGInterstitialAdInteractionCallback interactionCallback = new PAGInterstitialAdInteractionCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdEventUtil.trackAdAdapterClickEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", 0.0, loadStartTime, requestTimestamp);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showPlacement, null, networkName, "", -1, "", revenue);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();
            AdEventUtil.trackAdAdapterCloseEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, 0L, "", revenue, elapsedSince(showStartTime), loadStartTime, requestTimestamp);

            if (listener != null) {
                listener.onAdClosed(adUnitId, showPlacement, null, networkName, "", -1, 0L, "", revenue, elapsedSince(showStartTime));
            }

            // Releases the ad after it closes, so isValid returns false until another load
            // succeeds.
            destroy();
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            AdLogger.logDebug("OxPangleInterstitialAd onAdShowFailed " + pagErrorModel.getErrorMessage());
            super.onAdShowFailed(pagErrorModel);
            // Duration here runs from the request start, not from showStartTime.
            AdEventUtil.trackAdAdapterShowFailedEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", pagErrorModel.getErrorMessage(), elapsedSince(requestStartTime), loadStartTime, requestTimestamp);

            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, pagErrorModel.getErrorMessage(), showPlacement, null, networkName, "", -1, "", elapsedSince(requestStartTime));
            }
            // A failed show also releases the ad, so it cannot be shown again.
            destroy();
        }

        @Override
        public void onAdShowed() {
            super.onAdShowed();
            AdLogger.logDebug("OxPangleInterstitialAd onAdShowed ");
            AdEventUtil.trackAdAdapterImpressionEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, 0L, "", revenue, loadStartTime, requestTimestamp);
            // Besides the impression event, the revenue is logged separately with the same
            // placement and timestamps.
            AdEventUtil.logPangleImpressionRevenue(adUnitId, revenue, adFormat, networkName, loadPlacement, loadStartTime, requestTimestamp);

            if (listener != null) {
                listener.onAdDisplayed(adUnitId, showPlacement, null, networkName, "", -1, 0L, "", revenue);
            }
        }
    };
}
