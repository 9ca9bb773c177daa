/*
 * Loads and shows a single Pangle banner. setTaskListener starts the request, first initializing
 * the Pangle SDK if needed and arming a timeout. PangleBannerLoadListener then stores the ad, its
 * revenue and the loaded flag back into this helper and reports to the AdTaskListener. showAd
 * attaches the banner view to a caller's container on the main thread. interactionCallback then
 * forwards click, close, show-failure and impression events to tracking and to the
 * InternalAdListener. destroy detaches the view, destroys the ad and cancels the timeout, and
 * hideAd only hides the last container.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

/**
 * Loads and shows one Pangle banner for an ad unit. A load starts in setTaskListener and its
 * result goes to the AdTaskListener. Show, click, close and impression events go to the
 * InternalAdListener.
 */
public class PangleBannerAdHelper extends AdTask {
    /**
     * Filled by PangleBannerLoadListener.onAdLoaded and cleared by destroy; showAd and its posted
     * runnable both test it for null.
     */
    public PAGBannerAd pangleBannerAd;
    public final Activity activity;
    public final String loadPlacement;
    public final InternalAdListener listener;

    /**
     * Volatile because the load callbacks write it while isValid may be read from another thread.
     */
    public volatile boolean loaded;
    public AdTaskListener taskListener;
    public String showPlacement;
    /**
     * Set as soon as setTaskListener is called, so reported load durations include any time spent
     * waiting for SDK initialization.
     */
    public long requestStartTime;
    /**
     * Set when the banner is attached; close events measure time on screen from it.
     */
    public long showStartTime;

    /**
     * The no-argument Handler binds to the looper of the constructing thread. Only the timeout
     * runnable is posted here, so removeCallbacksAndMessages(null) cancels exactly that timeout.
     */
    public final Handler handler = new Handler();
    /**
     * Remembered by showAd so hideAd can hide the same container later.
     */
    public ViewGroup container;

    public PangleBannerAdHelper(String adUnitId, Activity activity, String loadPlacement, InternalAdListener listener, long loadStartTime) {
        this.activity = activity;
        this.loadPlacement = loadPlacement;
        this.listener = listener;
        this.adUnitId = adUnitId;
        this.loadStartTime = loadStartTime;
        this.adFormat = "banner";
        this.networkName = "Pangle";
    }

    /**
     * Example: a start of 1000 read at 1450 ms returns 450.
     */
    public long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public boolean isValid() {
        // True only between a successful load and the next request, load error or destroy.
        return this.loaded;
    }

    /**
     * Takes the banner out of its container, destroys and drops the loaded ad and cancels any
     * pending timeout, so no timeout failure is reported after teardown.
     */
    public void destroy() {
        if (this.pangleBannerAd != null) {
            View bannerView = this.pangleBannerAd.getBannerView();
            if (bannerView != null && bannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            this.pangleBannerAd.destroy();
            this.pangleBannerAd = null;
        }
        this.loaded = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void hideAd() {
        if (this.container != null) {
            this.container.setVisibility(View.GONE);
        }
    }

    public final void startTimeout() {
        // A remote timeout of zero or less disables the timeout entirely.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // Clears any earlier timeout, so repeated requests leave at most one pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.logDebug("Request OxPangleBannerAd onAdLoadFailed Adapter request timeout");
            if (this.taskListener != null) {
                // The failure reason is the frequency joined to the _Floor_Timeout suffix; the
                // loaded flag is not touched here.
                this.taskListener.onAdLoadFailed(this, this.frequency + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void setTaskListener(AdTaskListener listener) {
        this.taskListener = listener;
        // Reset before the request so isValid reports false while a new load is in flight.
        this.loaded = false;
        this.requestStartTime = System.currentTimeMillis();

        Runnable runnable = () -> {
            // The timeout clock starts only here, after initialization, while requestStartTime was
            // taken earlier.
            startTimeout();
            AdEventUtil.trackAdAdapterRequestEvent(this.adFormat, this.adUnitId, this.loadPlacement, frequency, this.loadStartTime);

            // Requests an anchored adaptive size that spans the full screen width in dp for the
            // current orientation.
            PAGBannerSize bannerSize = PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, AppUtils.getScreenWidthInDp(this.activity));
            PAGBannerRequest request = new PAGBannerRequest(bannerSize);
            PAGBannerAd.loadAd(adUnitId, request, new PangleBannerLoadListener(this));
        };

        // The Pangle SDK must be initialized before a load request
        if (PangleInitializer.getInstance().isInitialized()) {
            runnable.run();
        } else {
            // Passes the request to init as a callback, so the load is deferred until init runs
            // it.
            PangleInitializer.getInstance().init(activity, runnable);
        }

    }

    /**
     * Shows the loaded banner in adContainer. The show placement is stored before the null check, so a
     * failure report carries it too.
     */
    public void showAd(ViewGroup adContainer, String adPlacement) {
        this.showPlacement = adPlacement;
        if (this.pangleBannerAd != null && adContainer != null) {
            // Posted to the main looper because the view hierarchy may only be changed on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // destroy() may have run since the post.
                if (this.pangleBannerAd == null) {
                    return;
                }
                this.container = adContainer;
                // Example: a price of 2.5 gives revenue 0.0025, so the win call below reports
                // 0.0025 * 1000 * 0.99 = 2.475; zero revenue reports 0.
                adContainer.setVisibility(View.VISIBLE);
                // Report the auction win slightly below the bid price (per thousand, as given)
                this.pangleBannerAd.win(this.revenue > 0 ? this.revenue * 1000 * 0.99 : 0);

                showStartTime = System.currentTimeMillis();
                this.pangleBannerAd.setAdInteractionListener(interactionCallback);
                View bannerView = this.pangleBannerAd.getBannerView();
                if (bannerView != null) {
                    // A view that already has a parent cannot be added again, so it is first
                    // removed from wherever an earlier show put it.
                    ViewParent parent = bannerView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(bannerView);
                    }
                    // Clears the container so this banner is its only child.
                    adContainer.removeAllViews();
                    adContainer.addView(bannerView);
                }
            });

        } else {
            AdLogger.logDebug("OxPangleBannerAd showAd failed, mBannerAd or adContainer is null");
            if (this.listener != null) {
                // The failure duration runs from the request start, not from this show call.
                this.listener.onAdDisplayFailed(this.adUnitId, "ad is null", this.showPlacement, null, networkName, "", -1, "", elapsedSince(this.requestStartTime));
            }
        }
    }

    /**
     * Sends banner interaction events to tracking and to the listener. They are tagged with the
     * show placement of the last showAd call.
     */
    public PAGBannerAdInteractionCallback interactionCallback = new PAGBannerAdInteractionCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdLogger.logDebug("OxPangleBannerAd onAdClicked, " + adUnitId);
            // The tracking event carries 0.0 revenue, while the listener below receives the stored
            // revenue.
            AdEventUtil.trackAdAdapterClickEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", 0.0, loadStartTime, requestTimestamp);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showPlacement, null, networkName, "", -1, "", revenue);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();
            AdLogger.logDebug("OxPangleBannerAd onAdDismissed, " + adUnitId);
            AdEventUtil.trackAdAdapterCloseEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, 0L, "", revenue, elapsedSince(showStartTime), loadStartTime, requestTimestamp);

            if (listener != null) {
                listener.onAdClosed(adUnitId, showPlacement, null, networkName, "", -1, 0L, "", revenue, elapsedSince(showStartTime));
            }
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            super.onAdShowFailed(pagErrorModel);
            AdLogger.logDebug("OxPangleBannerAd onAdShowFailed, " + adUnitId);
            // Duration here is measured from requestStartTime; close events use showStartTime
            // instead.
            AdEventUtil.trackAdAdapterShowFailedEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, "", pagErrorModel.getErrorMessage(), elapsedSince(requestStartTime), loadStartTime, requestTimestamp);

            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, pagErrorModel.getErrorMessage(), showPlacement, null, networkName, "", -1, "", elapsedSince(requestStartTime));
            }
        }

        @Override
        public void onAdShowed() {
            super.onAdShowed();
            AdLogger.logDebug("OxPangleBannerAd onAdShowed, " + adUnitId);
            AdEventUtil.trackAdAdapterImpressionEvent(adFormat, adUnitId, loadPlacement, null, networkName, "", -1, 0L, "", revenue, loadStartTime, requestTimestamp);

            if (listener != null) {
                listener.onAdDisplayed(adUnitId, showPlacement, null, networkName, "", -1, 0L, "", revenue);
            }
        }
    };
}
