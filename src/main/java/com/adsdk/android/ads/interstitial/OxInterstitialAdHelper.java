/*
 * Drives one interstitial ad unit through load, show, close and failure, turning the callbacks of
 * a mediation-specific subclass into listener calls and tracked analytics events. createAd picks
 * the subclass by mediation platform and reuses one helper per ad unit on platform 0. loadAd
 * clears pending retries, checks the load restrictor and hands off to the base class, which calls
 * loadAdInternal; the internal BaseLoadCallback then reports results. The flags isReturn,
 * mIsReloadingInLoadFailed and mIsReloadingInDisplayFailed decide when a result reaches the
 * listener; isReturn keeps it to one load outcome per cycle. showAd starts a helper activity and a
 * 10-second watchdog, which onAdDisplayed, onAdDisplayFailed and onAdClosed cancel.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.AdSdkManager;
import com.adsdk.core.AdmobInterstitialAdHelper;
import com.adsdk.core.BaseLoadCallback;
import com.adsdk.core.CachedInterstitialHelper;
import com.adsdk.core.HelperActivityLauncher;
import com.adsdk.core.MaxInterstitialAdHelper;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Shows interstitial ads.
 */
public abstract class OxInterstitialAdHelper extends BaseAdHelper implements HelperActivityLauncher {

    private static final String TAG = "OxInterstitialAdHelper";
    /**
     * Holds helpers keyed by the ad unit ID given to createAd; it is filled only for mediation
     * platform 0, and destroyAd removes entries.
     */
    private static final HashMap<String, OxInterstitialAdHelper> mAdHelpers = new HashMap<>(1);
    protected InterstitialAdListener mAdListener;
    /**
     * Runs the backoff retries posted by reloadOnLoadFailed; loadAd and destroyAd clear it so a
     * manual load or teardown drops any scheduled retry. The no-argument Handler binds to the
     * looper of the thread that builds this helper.
     */
    private final Handler mReloadHandler = new Handler();
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Set once the listener has been given a load result for the current cycle; loadAdInternal
     * clears it only on a non-reload load, so a retry that succeeds after a failure was reported
     * does not report a second outcome.
     */
    protected boolean isReturn = false;
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();
    protected BaseLoadCallback mInternalAdListener;
    /**
     * Read from remote config when the instance is built; updateRemoteConfig overwrites both,
     * which also discards any value set through setReloadAfterFailed.
     */
    protected boolean mReload = getIsReload("interstitial");
    protected boolean mCloseReload = getIsCloseReload("interstitial");

    /**
     * Creates an interstitial ad helper.
     *
     * @param activity   an activity instance.
     * @param adUnitId   ad unit ID.
     */
    public OxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        AdLogger.logDebugTagged(TAG, "mReload : " + mReload);

        mInternalAdListener = new BaseLoadCallback() {
            @Override
            public void onAdLoaded(String unitId, String placement, long loadedDuration, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad loaded for " + unitId);
                // A success resets the backoff counter, so the next run of failures starts again
                // from the shortest delay.
                mRetryAttempt = 0;
                // Only the first outcome of a cycle reaches the listener; a later success, for
                // example from a background retry after a failure was already reported, is only
                // tracked as an interrupt.
                if (!isReturn) {
                    mAdStatus = "Ad load success";
                    isReturn = true;
                    mErrorCode = "";
                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("interstitial", getPlacementName(), placement, loadedDuration, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Loaded", "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Loaded", "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String unitId, String errorCode, String errorMessage, String placement, long failedDuration) {
                AdLogger.logDebugTagged(TAG, "Ad failed to load for " + unitId + ", error info: " + errorMessage);
                AdLogger.logDebug("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // The failure is reported only when isAllFailed is set, no load-failure retry is
                // marked in progress and no outcome was given yet; any other failure only tracks
                // an interrupt.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mAdStatus = "Ad load failed";
                    mErrorCode = errorCode;
                    AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, errorMessage, failedDuration, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    if (mAdListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Failed", "load status idle", mTag);
                    }
                }
                // The retry decision does not depend on whether the listener was told; with open
                // exploration on, only a failure of the mFloorID unit schedules one.
                if (isAllFailed && (!isOpenExplored() || mFloorID.equals(unitId))) {
                    AdLogger.logDebugTagged(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String unitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad displayed for " + unitId);
                // Marks the show as real so the pending watchdog does nothing, then closes the
                // helper activity and cancels that watchdog.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("interstitial", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Show", "listener is null", mTag);
                }
            }

            @Override
            public void onAdDisplayFailed(String unitId, String errorMessage, String placement, String adSize, String networkName, String waterfallName, int networkResponses, String creativeId, long failedDuration) {
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + unitId + ", error info: " + errorMessage);
                finishHelperActivityAndCancelTimer();
                // While a display-failure reload is marked in progress the listener is skipped and
                // only an interrupt event is tracked.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("interstitial", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, errorMessage, failedDuration, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Show_Failed", "listener is null", mTag);
                }
                // The reload is attempted whether or not the listener was told.
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String unitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad clicked for " + unitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("interstitial", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, revenue, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Click", "listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String unitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue, long showingDuration) {
                AdLogger.logDebugTagged(TAG, "Ad closed for " + unitId);
                // The helper activity and watchdog are cleared before the listener runs, and
                // reloadOnAdClose runs last.
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("interstitial", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, showingDuration, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placement, "Ad_Close", "listener is null", mTag);
                }
                reloadOnAdClose("interstitial");
            }
        };
    }

    /**
     * Creates an interstitial ad helper.
     *
     * @param activity an activity instance.
     * @param adUnitId ad unit ID.
     */
    public static OxInterstitialAdHelper createAd(Activity activity, String adUnitId) {
        // Platform 0 shares one MaxInterstitialAdHelper per ad unit ID, so repeated calls return
        // the same object and the listener last set on it; any other platform gets a new, uncached
        // AdmobInterstitialAdHelper on each call.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            OxInterstitialAdHelper adHelper = mAdHelpers.get(adUnitId);
            if (adHelper == null) {
                adHelper = new MaxInterstitialAdHelper(activity, adUnitId);
                mAdHelpers.put(adUnitId, adHelper);
            }
            return adHelper;
        } else {
            return new AdmobInterstitialAdHelper(activity, adUnitId);
        }
    }

    /**
     * Loads an interstitial ad.
     */
    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + adUnitId);

        // Pending retries are dropped first so a scheduled backoff load cannot run alongside this
        // new request.
        mReloadHandler.removeCallbacksAndMessages(null);

        // When restricted, the reload flags and mDisplayCalled keep their old values and the
        // listener gets onAdLoadFailed with "Ad Load Restrict" instead.
        if (AdRestrictor.getInstance().shouldLoadAd("interstitial")) {
            AdLogger.logDebugTagged(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }

        // Clearing these reopens the listener path in onAdLoadFailed and onAdDisplayFailed and
        // resets the watchdog's display marker for the next show.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;

        super.loadAd(placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + adUnitId);
        mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // mTag is a fresh timestamp that ties together the events of this request; the request
        // event carries the previous mAdStatus, which is overwritten only afterwards.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("interstitial", getPlacementName(), placement, layers, mTag, mAdStatus, isReload);

        mAdStatus = "Ad is loading";
        // Only a caller-initiated load starts a new reporting cycle; if an ad is already ready,
        // callAdLoadSuccess reports it immediately.
        if (!isReload) {
            isReturn = false;
            if (isReady()) {
                callAdLoadSuccess();
            }
        }
    }

    /**
     * Show interstitial ad.
     *
     * @param placement placement name.
     */
    public void showAd(String placement) {
        AdLogger.logDebugTagged(TAG, "show ad");
        // The watchdog starts together with the helper activity, so a show that never reports
        // onAdDisplayed is closed after 10 s.
        startHelperActivity();
        checkAdDisplayCallback();
        this.mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("interstitial", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    /**
     * Destroy the ad instance.
     */
    @Override
    public void destroyAd() {
        // The base teardown runs first; dropping the listener makes late callbacks only track
        // interrupts, and the two-argument remove deletes the cache entry only if it still maps to
        // this instance, before retries and the watchdog are cancelled.
        super.destroyAd();
        AdLogger.logDebugTagged(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        // createAd keys the helper by its placement name; adUnitId changes on every show.
        mAdHelpers.remove(getPlacementName(), this);
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    /**
     * Set ad listener.
     *
     * @param adListener AdListener.
     */
    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Set whether to reload the ad automatically when it fails to load or display.
     *
     * @param reload true if reloading the ad automatically.
     */
    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }

    @Override
    public boolean isReload() {
        return mReload;
    }

    @Override
    public boolean isCloseReload() {
        return mCloseReload;
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.logDebugTagged(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

    public void callShowRestrict() {
        // Tracks a show event and a load-failed event, then reports the restriction through
        // onAdDisplayFailed; with no listener only the show event is tracked.
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, "Ad Show Restrict", getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, "Ad Show Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }

    /**
     * Nothing is tracked or reported when no listener is set.
     */
    public void callLoadRestrict() {
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, "Ad Load Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    private boolean isAdmobAd() {
        return this instanceof AdmobInterstitialAdHelper;
    }

    /**
     * Start helper activity
     */
    public void startHelperActivity() {
        // Cached interstitials skip the helper activity, though showAd still arms the watchdog for
        // them.
        if (this instanceof CachedInterstitialHelper) {
            return;
        }
        startHelperActivity(mActivity, TAG);
    }

    /**
     * Finish helper activity.
     */
    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    /**
     * It allows the reloading time to continuously extend based on the retry attempts.
     */
    public void reloadOnLoadFailed() {
        AdLogger.logDebug("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        // Retries only when reload is enabled and the device has a network; otherwise
        // mIsReloadingInLoadFailed is left unchanged.
        if (isReload() && AppUtils.isNetworkAvailable(mActivity)) {
            mIsReloadingInLoadFailed = true;
            // The counter grows on every call that reaches here; for AdMob helpers the seventh and
            // later attempts are dropped, leaving mIsReloadingInLoadFailed true until the next
            // loadAd.
            if (++mRetryAttempt > 6 && isAdmobAd()) {
                return;
            }
            AdLogger.logDebugTagged(TAG, "mMaxRetryAttempt : " + mMaxRetryAttempt + ", mRetryAttempt : " + mRetryAttempt);
            // Delay is 2^min(mMaxRetryAttempt, mRetryAttempt) seconds: attempts 1, 2 and 3 wait 2,
            // 4 and 8 s, and past mMaxRetryAttempt the delay stays flat, e.g. 32 s when that cap
            // is 5.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
            AdLogger.logDebugTagged(TAG, "delayMillis : " + delayMillis);
            // The retry runs as a reload, so loadAdInternal leaves isReturn unchanged and an
            // outcome already reported is not reported again.
            mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);
        }
    }

    public void onClientShowingLimitation(String adStatus) {
        // Passes a null placement, which makes tryLoadAlternateAd skip the alternate load.
        onClientShowingLimitation(null, adStatus);
    }

    /**
     * Empty hook for subclasses; tryLoadAlternateAd calls it for the configured alternate
     * placement.
     */
    public void loadAlternateAd(String placement) {
    }

    public void onClientShowingLimitation(String placement, String adStatus) {
        // The status goes through appendLimitation only when no ad is ready.
        if (!isReady()) {
            adStatus = appendLimitation(adStatus);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, adStatus, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        tryLoadAlternateAd(placement, adStatus);
    }

    private void tryLoadAlternateAd(String placement, String adStatus) {
        // An alternate load needs a non-empty status, a non-empty placement, the alternate feature
        // on, and a placement equal to mAlternatePlacement.
        if (!TextUtils.isEmpty(adStatus) && !TextUtils.isEmpty(placement) && isOpenAlternate()) {
            if (placement.equals(mAlternatePlacement)) {
                loadAlternateAd(placement);
            }
        }
    }

    public abstract void showAd();

    public abstract void callAdLoadSuccess();

    @Override
    public void clientInvokingShowAd(String placement, String adStatus) {
        // Here only the exact "Ad Not Ready" status goes through appendLimitation, whereas
        // onClientShowingLimitation decides by isReady.
        if ("Ad Not Ready".equals(adStatus)) {
            adStatus = appendLimitation(adStatus);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, adStatus, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, adStatus);
        tryLoadAlternateAd(placement, adStatus);
    }

    private void checkAdDisplayCallback() {
        // Cancelling first keeps a single pending check, so repeated showAd calls restart the
        // 10-second window.
        cancelCheckTimer();
        AdLogger.logDebugTagged(TAG, "Check if ads are black or white after 10000 ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.logDebugTagged(TAG, "mDisplayCalled: " + mDisplayCalled);
            // With no display callback in time, an is_finish intent with CLEAR_TOP closes
            // FullScreenAdHelperActivity, the listener gets a display failure and AdSdkManager
            // disables the core flag.
            if (!mDisplayCalled && mActivity != null) {
                Intent closeAdIntent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                closeAdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                closeAdIntent.putExtra("is_finish", true);
                startActivitySafely(mActivity, closeAdIntent);
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + adUnitId + ", error info: Ads black screen or white screen, forced to close.");
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(adUnitId, "Ads black screen or white screen, forced to close.");
                }
                AdSdkManager.disableCoreFlag(mActivity);
            }
        }, 10000L);
    }

    private void cancelCheckTimer() {
        // Clears the pending watchdog; does nothing when none is scheduled.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.logDebugTagged(TAG, "cancel ads display check timer.");
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored; the activity itself must be non-null.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
