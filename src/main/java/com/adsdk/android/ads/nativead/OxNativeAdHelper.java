/*
 * Base for native ad helpers. createAd picks the network-specific subclass, and the app supplies a
 * NativeAdListener and a ViewBinder. Subclasses report network events to mInternalAdListener,
 * which updates status fields and, when an app listener is set, tracks events and forwards them.
 * loadAd checks the load restriction before delegating, and subclasses call loadAdInternal first
 * to stamp the request time and mTag. After the last id fails, reloadOnLoadFailed posts a delayed
 * loadAdInternal call on the main handler with growing backoff.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.adsdk.core.AbstractAdListener;
import com.adsdk.core.AdDisplay;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.HandlerThreads;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

public abstract class OxNativeAdHelper extends BaseAdHelper implements AdDisplay {

    private static final String TAG = "OxNativeAd";

    /**
     * Must be set before a load completes for AdmobNativeAdHelper, which builds its view at load
     * time.
     */
    protected ViewBinder mViewBinder;

    /**
     * Becomes true when reloadOnLoadFailed passes its reload and network checks, and returns to
     * false only in loadAd(String). While it is true, load failures are not reported to the app
     * listener.
     */
    protected boolean mIsReloadingInLoadFailed = false;

    /**
     * Read once, when the helper is constructed.
     */
    protected boolean mReload = getIsReload("native");

    private NativeAdListener mAdListener;

    /**
     * The status and error fields are updated on every callback, while tracking and app callbacks
     * happen only when mAdListener is set.
     */
    protected AbstractAdListener mInternalAdListener = new AbstractAdListener(){
        @Override
        public void onAdLoaded(String adUnitId, String placement, long loadedDuration,
                               String adSize, String networkName,
                               String waterfallName, int networkResponses, long latencyMillis,
                               String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
            mNetworkName = networkName ;
            mCreativeId = creativeId ;
            mAdStatus = "Ad load success";
            mErrorCode = "";
            if (null != mAdListener){
                // The retry counter is reset on success only when a listener is present.
                mRetryAttempt = 0;
                AdEventUtil.trackAdLoadedEvent("native", getPlacementName(), placement,
                        loadedDuration, adSize, networkName ,waterfallName, networkResponses ,latencyMillis, creativeId, revenue, mTag);
                mAdListener.onAdLoaded();
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            if (null != mAdListener) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, String errorCode, String errorMessage, String placement, long failedDuration) {
            AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            mErrorCode = errorCode;
            // The app hears of every failed layer of a fresh load, each time with the whole id
            // list, until a retry has been scheduled.
            if (null != mAdListener && !mIsReloadingInLoadFailed) {
                AdEventUtil.trackAdLoadFailedEvent("native", getPlacementName(), placement, errorMessage, failedDuration, mTag);
                mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
            }

            // Runs once the last ad unit id failed, whether or not a listener is set.
            if (isAllFailed) reloadOnLoadFailed();
        }

        @Override
        public void onAdDisplayed(String adUnitId, String placement, String adSize, String networkName,
                                  String waterfallName, int networkResponses, long latencyMillis,
                                  String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            // This timestamp is what close events measure the showing duration from.
            mShowingTimestamp = System.currentTimeMillis();
            if (null != mAdListener) {
                AdEventUtil.trackAdImpressionEvent("native",  getPlacementName(), placement,
                        adSize, networkName ,waterfallName, networkResponses ,latencyMillis, creativeId, revenue, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdClicked(String adUnitId, String placement, String adSize, String networkName,
                                String waterfallName, int networkResponses,
                                String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);
            if (null != mAdListener) {
                AdEventUtil.trackAdClickEvent("native", getPlacementName(), placement, adSize,
                        networkName ,waterfallName, networkResponses, creativeId, revenue, mTag);

                mAdListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed(String adUnitId, String placement, String adSize, String networkName,
                               String waterfallName, int networkResponses, long latencyMillis,
                               String creativeId, double revenue, long showingDuration) {
            if (mAdListener != null) {
                AdEventUtil.trackAdCloseEvent("native", getPlacementName(), placement, adSize,
                        networkName ,waterfallName, networkResponses, latencyMillis, creativeId, revenue, showingDuration, mTag);
                mAdListener.onAdClosed();
            }
        }
    };

    public OxNativeAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    public static OxNativeAdHelper createAd(Activity activity, String placement){
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        // A platform value of 0 selects MaxNativeAdHelper; any other value selects
        // AdmobNativeAdHelper.
        if (mediationPlatform == 0) {
            return new MaxNativeAdHelper(activity, placement);
        } else {
            return new AdmobNativeAdHelper(activity, placement);
        }
    }

    public double getHighestPrice() {
        // This class always returns 0.
        return 0;
    }
    private boolean isNotMaxAd() {
        return !(this instanceof MaxNativeAdHelper);
    }

    @Override
    public void clientInvokingShowAd(String placement, String failedReason) {
        // Only the "Ad Not Ready" reason has the limitation text appended; other reasons are
        // passed on unchanged.
        String reason = "Ad Not Ready".equals(failedReason) ? appendLimitation(failedReason) : failedReason;

        AdEventUtil.trackAdShowEvent("native", getPlacementName(), placement, reason,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, reason);
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        AdLogger.logDebugTagged(TAG, "destroy ad for " + adUnitId);
        // The listener is cleared after the base teardown, so later callbacks reach no app code.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    @Override
    public boolean isReload() {
        return mReload;
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        // mTag comes from the clock at each request, including retries, and labels every event of
        // that load.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("native",  getPlacementName(), placement, mTag);
    }

    public void onClientShowingLimitation(String failedReason) {
        onClientShowingLimitation(null, failedReason);
    }

    public void reloadOnLoadFailed() {
        AdLogger.logDebug("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        // When reloading is disabled or there is no network, no retry is scheduled and the retry
        // counter is left unchanged.
        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }

        mIsReloadingInLoadFailed = true;
        // The counter is raised before the cap check. On the seventh attempt a non-MAX helper
        // returns without posting, and mIsReloadingInLoadFailed stays true.
        mRetryAttempt++;
        // non-MAX helpers stop retrying after six attempts
        if (mRetryAttempt > 6 && isNotMaxAd()) return;
        // exponential backoff in seconds, capped by mMaxRetryAttempt
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        // Clears this helper's own pending retry on the shared main handler (posted with this
        // helper as its token), so an earlier queued retry is dropped before this one is posted.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        // Uses uptime and this helper as the token. For example, with mRetryAttempt 3 and
        // mMaxRetryAttempt at least 3, the delay is 2^3 s = 8000 ms. The callback calls
        // loadAdInternal directly, so the load restriction is not checked again and the retry flag
        // stays set.
        HandlerThreads.getInstance().getMainHandler().postAtTime(() -> loadAdInternal(placement, true), this, SystemClock.uptimeMillis() + delayMillis);
    }

    public void setAdListener(NativeAdListener adListener) {
        mAdListener = adListener;
    }

    public void setViewBinder(ViewBinder viewBinder){
        mViewBinder = viewBinder;
    }

    public void showAd(ViewGroup container, String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + adUnitId);
        // Recorded so that revenue events can be attributed to this placement.
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("native", getPlacementName(), placement,
                mNetworkName, mCreativeId ,mTag, adUnitId);
    }

    public void callLoadRestrict() {
        if (null != mAdListener) {
            AdEventUtil.trackAdLoadFailedEvent("native", getPlacementName(), placement,
                    "Ad Load Restrict", getDuration(mRequestTimestamp), mTag);
            // Reports the current adUnitId, not the whole id list that load failures send.
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    public void callShowRestrict() {
        // The show event is always tracked; the load-failed event and the display failure go out
        // only when a listener is set.
        AdEventUtil.trackAdShowEvent("native", getPlacementName(), placement,
                "Ad Show Restrict", getDuration(mLastShowFailedTimestamp),
                isReady(), mTag, mErrorCode);
        if (null != mAdListener) {
            AdEventUtil.trackAdLoadFailedEvent("native", getPlacementName(), placement,
                    "Ad Show Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }

    @Override
    public void loadAd(String placement) {
        // The restriction is checked before the retry flag is cleared, so a blocked load leaves
        // that flag unchanged.
        if (AdRestrictor.getInstance().shouldLoadAd("native")) {
            AdLogger.logDebugTagged(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        // Cleared so that failures of this new load are reported to the app again.
        mIsReloadingInLoadFailed = false;
        super.loadAd(placement);
    }

    public void onClientShowingLimitation(String placement, String failedReason) {
        // The limitation text is appended only when no ad is ready.
        String reason = !isReady() ? appendLimitation(failedReason) : failedReason;
        AdEventUtil.trackAdShowEvent("native", getPlacementName(), placement, reason,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }
}
