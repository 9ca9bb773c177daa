/*
 * Shared base for app-open ad helpers; createAd picks the MAX subclass when the mediation platform
 * is 0, and otherwise picks AppOpenAdHelper. Subclasses report network events through
 * mInternalAdListener, which updates the status fields, tracks analytics and forwards each event
 * to the app's OpenAdsListener. showAd(placement) starts the helper activity and arms a 10-second
 * check; if no display callback arrives by then, the helper activity is told to finish and a
 * display failure is reported. A display, close or display failure finishes the helper activity
 * and cancels the check, and loadAd resets the reload and display flags before each load.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.adsdk.core.AbstractInternalAdListener;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.AdSdkManager;
import com.adsdk.core.HelperActivityLauncher;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.safedk.android.utils.Logger;

public abstract class OxOpenAdsHelper extends BaseAdHelper implements HelperActivityLauncher {
    private static final String TAG = "OxOpenAdsHelper";
    protected AbstractInternalAdListener mInternalAdListener;
    private OpenAdsListener mAdListener;
    /**
     * While these flags are true, the matching failure callback is neither tracked nor forwarded
     * to the app; loadAd resets both to false.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    protected boolean mReload;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the helper, so the
     * delayed check runs on that thread.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    public abstract void showAd();

    public OxOpenAdsHelper(final Activity activity, String placement) {
        super(activity, placement);
        // The default comes from configuration, and setReloadAfterFailed can change it later.
        mReload = getIsReload("opneAds");

        mInternalAdListener = new AbstractInternalAdListener() {

            @Override
            public void onAdLoaded(String adUnitId, String placement, long loadedDuration, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
                mNetworkName = networkName;
                mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                // Clears the error code on success so that later show events do not carry the code
                // of an earlier failure.
                mErrorCode = "";
                if (mAdListener != null) {
                    AdEventUtil.trackAdLoadedEvent("opneAds", getPlacementName(), placement, loadedDuration, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String errorCode, String errorInfo, String placement, long failedDuration) {
                AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);
                mAdStatus = "Ad load failed";
                mErrorCode = errorCode;
                if (mAdListener != null && !mIsReloadingInLoadFailed) {
                    AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(), placement, errorInfo, failedDuration,mTag);
                    // Reports the whole list of ad unit ids as the failed unit, not only the last
                    // one tried.
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorInfo);
                }
            }

            @Override
            public void onAdDisplayed(String adUnitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
                mDisplayCalled = true; //Mark whether the ad page is displayed, which is used to check black or white screen
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                // The start time of the showing is kept here; onAdClosed receives its own
                // showingDuration from the subclass.
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("opneAds", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                    mAdListener.onAdDisplayed();
                }
            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String errorInfo, String placement, String adSize, String networkName, String waterfallName, int networkResponses, String creativeId, long failedDuration) {
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorInfo);
                finishHelperActivityAndCancelTimer();
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("opneAds", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, errorInfo, failedDuration,mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorInfo);
                }
            }

            @Override
            public void onAdClicked(String adUnitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("opneAds", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, revenue, mTag);
                    mAdListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed(String adUnitId, String placement, String adSize, String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue, long showingDuration) {
                AdLogger.logDebugTagged(TAG, "Ad closed for " + adUnitId);
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("opneAds", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, showingDuration, mTag);
                    mAdListener.onAdClosed();
                }
            }
        };
    }


    /**
     * Cancel the ad display check timer
     */
    private void cancelCheckTimer() {
        // A null token removes every pending callback and message, which cancels the delayed
        // display check.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.logDebugTagged(TAG, "cancel ads display check timer.");
    }

    /**
     * Delay execution to check whether the ad display is black or white, the delay is 10 seconds
     */
    private void checkAdDisplayCallback() {
        // Cancels any earlier check first, so repeated showAd calls leave only one pending check.
        cancelCheckTimer();
        AdLogger.logDebugTagged(TAG, "Check if ads are black or white after 10000 ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.logDebugTagged(TAG, "mDisplayCalled: " + mDisplayCalled);
            // mDisplayCalled is reset in loadAd and set by onAdDisplayed, so a show that never
            // reaches onAdDisplayed within 10000 ms triggers the forced close.
            if (!mDisplayCalled && mActivity != null) {
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if the helper activity is already in the task, the
                // activities above it are removed and the intent is delivered to it with is_finish
                // set.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                startActivityWithLog(mActivity,intent);

                String errorInfo = "Ads black screen or white screen, forced to close.";
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorInfo);
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorInfo);
                }
                AdSdkManager.disableCoreFlag(mActivity);
            }
        }, 10000);
    }


    public static OxOpenAdsHelper createAd(final Activity activity, String placement) {
        // Platform 0 selects the MAX implementation; any other value selects AppOpenAdHelper.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return new MaxOpenAdsHelper(activity, placement);
        }
        return new AppOpenAdHelper(activity, placement);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    @Override
    public void clientInvokingShowAd(String placement,String adStatus) {
        // Only the "Ad Not Ready" status gets the limitation text appended; other statuses are
        // tracked as given.
        if ("Ad Not Ready".equals(adStatus)) adStatus = appendLimitation(adStatus);
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, adStatus, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement,adStatus);
    }

    @Override
    public void destroyAd() {
        // The listener is dropped after the base cleanup so that later callbacks reach no app
        // code, and the timer is cancelled so that the pending check cannot fire after destroy.
        super.destroyAd();
        AdLogger.logDebugTagged(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        cancelCheckTimer();
    }

    /**
     * Is automatic refresh allowed
     *
     * @return whether ads are reloaded after a failure
     */
    @Override
    public boolean isReload() {
        return mReload;
    }


    /**
     * Preload the ad without placement information
     */
    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + adUnitId);
        mLoadPlacement = placement;
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        // A new timestamp tag per load ties together all events of that load in the tracked
        // analytics.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("opneAds", getPlacementName(), placement, mTag);
    }


    public void onClientShowingLimitation(String errorInfo) {
        onClientShowingLimitation(null,errorInfo);
    }

    /**
     * Sets the open ad callback
     *
     * @param listener OpenAdsListener
     */
    public void setAdListener(OpenAdsListener listener) {
        mAdListener = listener;
    }

    /**
     * Whether to automatically reload ads after display failure
     *
     * @param reload true to reload after a failure
     */
    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }

    @Override
    public void loadAd(String placement) {
        // A true result from the restrictor blocks the load and reports it as a load failure.
        if (AdRestrictor.getInstance().shouldLoadAd("opneAds")) {
            AdLogger.logDebugTagged(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        // Reset before each load so that the display check of the next show starts from false.
        mDisplayCalled = false;
        super.loadAd(placement);
    }

    /**
     * Show ad and provide placement information
     *
     * @param placement
     */
    public void showAd(String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + adUnitId);
        // The helper activity starts before the 10-second check is armed, and either a display
        // callback or the check finishes it.
        startHelperActivity();
        checkAdDisplayCallback();
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("opneAds", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public void onClientShowingLimitation(String placement,String adStatus) {
        // The limitation is appended only when no ad is ready, unlike clientInvokingShowAd, which
        // appends it only for the "Ad Not Ready" status.
        if (!isReady()) adStatus = appendLimitation(adStatus);
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, adStatus, getDuration(mLastShowFailedTimestamp), isReady(), mTag,mErrorCode);
    }

    public void callLoadRestrict(){
        // Tracks and reports the restriction only when an app listener is set.
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(), placement, "Ad Load Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    public void callShowRestrict(){
        // The show attempt is tracked even without a listener; the failure callback runs only when
        // one is set.
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, "Ad Show Restrict", getDuration(mLastShowFailedTimestamp), isReady(),mTag,mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(), placement, "Ad Show Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }

    public void startHelperActivity(){
        startHelperActivity(mActivity, TAG);
    }

    public void finishHelperActivity(){
        finishHelperActivity(mActivity, TAG);
    }

    // Logs the call and starts the activity; a null intent is ignored
    public static void startActivityWithLog(Activity activity, Intent intent) {
        // The log line is written before the null check, so a call with a null intent is still
        // logged.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
