/*
 * Wraps one rewarded ad unit. A factory picks the concrete mediation helper, and load and show
 * calls pass through restriction checks before reaching the base helper. Network callbacks arrive
 * through an internal tracker built in the constructor. The tracker updates shared status fields
 * (mAdStatus, mErrorCode, isReturn, mDisplayCalled), logs analytics events and forwards each
 * callback to the app's RewardedAdListener. Load failures schedule exponential-backoff reloads on
 * mReloadHandler. Showing starts a helper activity and a 10-second display watchdog, which the
 * display, display-failed and close callbacks cancel. Set the listener before loading, because
 * callbacks that find no listener only log an interrupt event.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.adsdk.core.AbstractRewardTracker;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.AdSdkManager;
import com.adsdk.core.AdmobRewardedAdHelper;
import com.adsdk.core.CachedRewardedHelper;
import com.adsdk.core.HelperActivityLauncher;
import com.adsdk.core.MaxRewardedAdHelper;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply showAd and callAdLoadSuccess, and createAd chooses which subclass is used.
 */
public abstract class OxRewardedAdHelper extends BaseAdHelper implements HelperActivityLauncher {
    private static final String TAG = "OxRewardedAd";

    /**
     * Built in the constructor, where each callback updates this helper's state before notifying
     * mAdListener.
     */
    protected AbstractRewardTracker mInternalAdListener;
    protected RewardedAdListener mAdListener;
    /**
     * True once reloadOnLoadFailed schedules a retry. While it is set, load failures are not
     * reported to the listener. loadAd clears it.
     */
    protected boolean mIsReloadingInLoadFailed = false;

    /**
     * While true, onAdDisplayFailed skips the listener callback. loadAd resets it to false.
     */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Set only by the loadAd overloads that take a boolean, and reported with every show event.
     */
    protected boolean isLoadFailRetry = false;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so these helpers
     * must be created on a looper thread such as the main thread.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();
    private final Handler mReloadHandler = new Handler();
    /**
     * Makes sure the listener hears at most one load outcome per fresh request. loadAdInternal
     * clears it only when a request is not a reload.
     */
    protected boolean isReturn = false;

    /**
     * Enables reload after a failure. It is read from remote config here and in
     * updateRemoteConfig, and setReloadAfterFailed can override it until the next config update.
     */
    protected boolean mReload;
    protected boolean mCloseReload;


    public OxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Read before the tracker exists, so retry behaviour is fixed from the first callback
        // onward.
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");
        AdLogger.logDebugTagged(TAG,"mReload : " + mReload);

        // Internal ad listener
        mInternalAdListener = new AbstractRewardTracker() {
            @Override
            public void onAdLoaded(String unitId, String placement, long loadedDuration, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad loaded for " + unitId);

                // Resets the backoff counter, so the next failure waits 2^1 = 2 seconds again.
                mRetryAttempt = 0;
                // Only the first success after a fresh request reaches the listener. Successes
                // after a result was already delivered only log a "load status idle" interrupt.
                if (!isReturn) {
                    isReturn = true;
                    mErrorCode = "";
                    mAdStatus = "Ad load success";

                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("rewarded", getPlacementName(), placement, loadedDuration, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Loaded","listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Loaded","load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String unitId, String errorCode, String errorMessage, String placement, long failedDuration) {
                AdLogger.logDebugTagged(TAG, "Ad failed to load for " + unitId + ", error info: " + errorMessage);

                AdLogger.logDebug("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // Reported only when every source has failed, no retry is pending and this request
                // has no delivered result yet. The message names the whole mAdUnitIds list, not
                // the single failing unit.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mErrorCode = errorCode;
                    mAdStatus = "Ad load failed";
                    AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorMessage, failedDuration, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
                } else if (mAdListener == null) {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Failed","listener is null", mTag);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Failed","load status idle", mTag);
                }

                // With exploring open, only the callback whose unitId equals mFloorID
                // schedules a reload. Without that check, each floor failing could queue its own
                // retry.
                if (isAllFailed && (!isOpenExplored() || mFloorID.equals(unitId))) {
                    AdLogger.logDebugTagged(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String unitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad displayed for " + unitId);

                // Setting this makes the watchdog skip the forced close even if its check has
                // already been dequeued.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad has already shown";
                // Start time of the current impression, kept in the base helper.
                mShowingTimestamp = System.currentTimeMillis();

                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("rewarded", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Show","listener is null", mTag);
                }
            }

            @Override
            public void onAdDisplayFailed(String unitId, String errorMessage, String placement, String adSize, String networkName, String waterfallName, int networkResponses, String creativeId, long failedDuration) {
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + unitId + ", error info: " + errorMessage);

                finishHelperActivityAndCancelTimer();

                // Even when a reload suppresses the callback, the event is still logged under the
                // "listener is null" reason.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("rewarded", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, errorMessage, failedDuration, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Show_Failed","listener is null", mTag);
                }

                // Runs whether or not the listener was told.
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String unitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad clicked for " + unitId);

                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("rewarded", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, revenue, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Click","listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String unitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue, long showingDuration) {
                AdLogger.logDebugTagged(TAG, "Ad closed for " + unitId);

                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("rewarded", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, showingDuration, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_Close","listener is null", mTag);
                }

                // Reload after close is decided by the base helper for the "rewarded" format.
                reloadOnAdClose("rewarded");
            }

            @Override
            public void trackReward(AdReward adReward, String unitId, String placement, String networkName, String waterfallName, int networkResponses, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "onUserRewarded: " + unitId);
                if (mAdListener != null) {
                    // No ad size is available at reward time, so null is logged.
                    AdEventUtil.trackAdGottenCredit("rewarded", getPlacementName(), placement, null, networkName, waterfallName, networkResponses, creativeId, revenue, mTag);
                    mAdListener.onUserRewarded(adReward);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded",getPlacementName(), placement, "Ad_GottenCredit","listener is null", mTag);
                }
            }
        };
    }

    /**
     * Set the listener for this ad. The listener will receive events for this ad.
     */
    public void setAdListener(RewardedAdListener listener) {
        mAdListener = listener;
    }

    private boolean isAdmobAd() {
        return this instanceof AdmobRewardedAdHelper;
    }

    private void cancelCheckTimer() {
        // Passing null removes every pending callback and message on this handler, not just the
        // watchdog.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.logDebugTagged(TAG, "cancel ads display check timer.");
    }

    // Force-closes the helper screen if the ad has not reported a display within 10 seconds
    private void checkAdDisplayCallback() {
        // Cancels first, so repeated show calls leave exactly one pending check.
        cancelCheckTimer();

        AdLogger.logDebugTagged(TAG, "Check if ads are black or white after 10000 ms");

        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.logDebugTagged(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled && mActivity != null) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing helper activity to the front and
                // finishes the activities above it in the task.
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + adUnitId + ", error info: Ads black screen or white screen, forced to close.");
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(adUnitId, "Ads black screen or white screen, forced to close.");
                }

                // Runs only on a forced close, after the listener has been told.
                AdSdkManager.disableCoreFlag(mActivity);
            }
        }, 10000L);
    }

    /**
     * Platform 0 returns the shared instance from MaxRewardedAdHelper.getInstance. Any other value
     * builds a new AdmobRewardedAdHelper on each call.
     */
    public static OxRewardedAdHelper createAd(Activity activity, String adUnitId) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (mediationPlatform == 0) {
            return MaxRewardedAdHelper.getInstance(activity, adUnitId);
        } else {
            return new AdmobRewardedAdHelper(activity, adUnitId);
        }
    }

    public abstract void showAd();

    public abstract void callAdLoadSuccess();

    @Override
    public void destroyAd() {
        super.destroyAd();

        AdLogger.logDebugTagged(TAG, "destroy ad for " + adUnitId);

        mAdListener = null;
        mAdStatus = "Ad is idle";
        // The unit id is emptied, so log lines and restriction callbacks after destroy carry an
        // empty id.
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    @Override
    public boolean isCloseReload() {
        return mCloseReload;
    }

    @Override
    public boolean isReload() {
        return mReload;
    }

    /**
     * Leaves isLoadFailRetry at whatever an earlier call set.
     */
    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(boolean isLoadFailRetry) {
        loadAd(null, isLoadFailRetry);
    }

    /**
     * Records the retry flag before the restriction check, so the flag is kept even when the load
     * is blocked.
     */
    public void loadAd(String placement, boolean isLoadFailRetry) {
        this.isLoadFailRetry = isLoadFailRetry;
        loadAd(placement);
    }

    @Override
    public void loadAd(String placement) {
        // A true result blocks the load. The listener then gets onAdLoadFailed "Ad Load Restrict",
        // and the per-request flags below are not reset.
        if (AdRestrictor.getInstance().shouldLoadAd("rewarded")) {
            AdLogger.logDebugTagged(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        // Clears the per-request flags before the base helper starts loading, so a stale retry or
        // display state cannot suppress this request's callbacks.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(TAG, "Loading ad");
        // Drops any pending backoff reload, so a manual load and a scheduled retry cannot both
        // run.
        mReloadHandler.removeCallbacksAndMessages(null);

        mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // A millisecond timestamp passed with every analytics event this request produces.
        mTag = System.currentTimeMillis();

        // Logs the status left by the previous request before it is overwritten below.
        AdEventUtil.trackAdRequestEvent("rewarded", getPlacementName(), placement, layers, mTag, mAdStatus, isReload);

        mAdStatus = "Ad is loading";
        // A fresh request reopens delivery through isReturn. If an ad is already ready, success is
        // reported at once through callAdLoadSuccess.
        if (!isReload) {
            isReturn = false;
            if (isReady()) {
                callAdLoadSuccess();
            }
        }
    }

    public void onClientShowingLimitation(String reason) {
        onClientShowingLimitation(null, reason);
    }

    public void onClientShowingLimitation(String placement, String reason) {
        // Limitation details are appended only when no ad is ready.
        String msg = !isReady() ? appendLimitation(reason) : reason;
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, msg, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        tryLoadAlternateAd(placement, msg);
    }

    private void tryLoadAlternateAd(String placement, String msg) {
        // An alternate load needs a non-empty message, a non-empty placement equal to
        // mAlternatePlacement, and the alternate option turned on.
        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(placement) && isOpenAlternate()) {
            if (placement.equals(mAlternatePlacement)) {
                loadAlternateAd(placement);
            }
        }
    }

    /**
     * Empty here, so the alternate path does nothing unless a subclass overrides it.
     */
    public void loadAlternateAd(String placement) {

    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    /**
     * Returns early when reload is disabled or there is no network. The delay is
     * 2^min(mMaxRetryAttempt, mRetryAttempt) seconds, so attempt 3 below the cap waits 8 s. The
     * scheduled task calls loadAdInternal as a reload, which leaves isReturn unchanged.
     */
    public void reloadOnLoadFailed() {
        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }
        // Set before scheduling, so failures that arrive before the retry runs are not reported.
        mIsReloadingInLoadFailed = true;
        mRetryAttempt++;
        // Past six attempts only AdMob helpers stop retrying. Other helpers keep retrying at the
        // capped delay.
        if (mRetryAttempt > 6) {
            if (isAdmobAd()) {
                return;
            }
        }
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);

    }

    public void setReloadAfterFailed(boolean reload) {
        this.mReload = reload;
    }

    @Override
    public void clientInvokingShowAd(String placement, String error) {
        String msg = error;
        // Only the "Ad Not Ready" error gets limitation details appended.
        if ("Ad Not Ready".equals(error)) {
            msg = appendLimitation(error);
        }

        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, msg, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, msg);
        tryLoadAlternateAd(placement, msg);
    }

    /**
     * Starts the helper activity, then arms the 10-second watchdog, then records the placement for
     * later events.
     */
    public void showAd(String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + adUnitId);
        startHelperActivity();
        checkAdDisplayCallback();

        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("rewarded", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Re-reads both flags, replacing any value set through setReloadAfterFailed.
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");
        AdLogger.logDebugTagged(TAG,"OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

    public void callLoadRestrict() {
        if (mAdListener != null) {
            // The reported duration runs from the last request timestamp.
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, "Ad Load Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    public void callShowRestrict() {
        // Logs a show event and then a load-failed event before the listener hears
        // onAdDisplayFailed. The show event is logged even when there is no listener.
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, "Ad Show Restrict", getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, "Ad Show Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }

    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    public void startHelperActivity() {
        // CachedRewardedHelper instances skip the helper activity, though finishHelperActivity
        // still runs for them.
        if (this instanceof CachedRewardedHelper) {
            return;
        }
        startHelperActivity(mActivity, TAG);
    }
}
