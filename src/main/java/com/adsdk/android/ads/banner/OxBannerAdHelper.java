/*
 * Base for banner helpers. createAd picks the subclass for the mediation platform, and this class
 * holds the state and event plumbing they share. Subclasses send per-network callbacks into
 * mInternalAdListener. That listener updates the status fields mAdStatus, mErrorCode,
 * mNetworkName, mCreativeId and mRequestTimestamp, tracks placement-level events, and forwards
 * them to the app's BannerAdListener. loadAd checks AdRestrictor before the base load, and
 * subclasses report blocked shows through callShowRestrict. loadAdInternal starts each load with a
 * new mTag, which ties together every event of that load.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.BannerEventListener;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;

public abstract class OxBannerAdHelper extends BaseAdHelper implements IBannerAd {

    private static final String TAG = "OxBannerAd";
    /**
     * Read by subclasses when they size the banner; setAdaptive(false) switches them to a fixed
     * size.
     */
    protected boolean mAdaptive = true;
    /**
     * App listener: null until setAdListener is called and again after destroyAd. While it is
     * null, callbacks still update status, but placement-level events are not tracked.
     */
    private BannerAdListener mAdListener;
    /**
     * Receives callbacks from subclasses, turns them into status updates and placement-level
     * events, and passes them on to the app listener.
     */
    protected BannerEventListener mInternalAdListener = new BannerEventListener() {
        @Override
        public void onAdLoaded(String adUnit, String placement, long loadedDuration, String adSize,
                 String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG,"Ad loaded for " + adUnit);
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            mErrorCode = "";
            // Reset here, so later getDuration(mRequestTimestamp) values, such as a load
            // restriction's, count from this result rather than from the request.
            mRequestTimestamp = System.currentTimeMillis();

            if (mAdListener != null) {
                AdEventUtil.trackAdLoadedEvent("banner", getPlacementName(), placement, loadedDuration, adSize,
                        networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                mAdListener.onAdLoaded();
            }
            // A banner that loads while the memory limit is reached is hidden just after the app
            // listener, if any, is told about the load.
            if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
                hidAd();
                AdEventUtil.trackAdMemoryLimitedEvent("banner", getPlacementName(), placement, mTag);
            }
        }

        @Override
        public void onCollapsed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }


        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        // The AdMob subclass calls this once per failed ad unit, so the app can receive several
        // failures for one loadAd.
        @Override
        public void onAdLoadFailed(String adUnit, String errorCode, String errorMessage,
                                      String placement, long failedDuration) {
            AdLogger.logDebugTagged(TAG,"Ad failed to load for " + adUnit + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            // The error code is kept for later show events; the message is logged and passed to the
            // app.
            mErrorCode = errorCode;
            mRequestTimestamp = System.currentTimeMillis();
            if (mAdListener != null) {
                AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement,
                        errorMessage, failedDuration, mTag);
                mAdListener.onAdLoadFailed(getPlacementName(), errorMessage);
            }
        }

        @Override
        public void onAdDisplayed(String adUnit, String placement, String adSize,
                String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnit);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                AdEventUtil.trackAdImpressionEvent("banner", getPlacementName(), placement, adSize,
                        networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdDisplayFailed(String adUnit, String errorMessage, String placement,
              String adSize, String networkName, String waterfallName, int networkResponses, String creativeId,
                       long failedDuration) {
            if (mAdListener != null) {
                AdEventUtil.trackAdShowFailedEvent("banner", getPlacementName(), placement, adSize, networkName, waterfallName,
                        networkResponses, creativeId, errorMessage, failedDuration, mTag);
                mAdListener.onAdDisplayFailed(getPlacementName(), errorMessage);
            }
        }

        @Override
        public void onAdClicked(String adUnit, String placement, String adSize,
                                String networkName, String waterfallName, int networkResponses, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnit);
            if (mAdListener != null) {
                AdEventUtil.trackAdClickEvent("banner", getPlacementName(), placement, adSize,
                        networkName, waterfallName, networkResponses, creativeId, revenue, mTag);
                mAdListener.onAdClicked();
            }
        }
        @Override
        public void onAdClosed(String adUnit, String placement, String adSize,
                                             String networkName, String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue, long showingDuration) {
            if (mAdListener != null) {
                AdEventUtil.trackAdCloseEvent("banner", getPlacementName(), placement, adSize,
                        networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, showingDuration, mTag);
                mAdListener.onAdClosed();
            }
        }


        @Override
        public void onExpanded() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }
    };

    public OxBannerAdHelper(Activity activity, String placement) {
        super(activity,placement);
    }

    /**
     * Mediation platform 0 selects MaxBannerAdHelper; any other value selects AdmobBannerAdHelper.
     */
    public static OxBannerAdHelper createAd(Activity activity, String placement) {
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return new MaxBannerAdHelper(activity, placement);
        } else {
            return new AdmobBannerAdHelper(activity,placement);
        }
    }

    /**
     * Only the exact "Ad Not Ready" message gets the limitation text appended; null and other
     * messages are tracked unchanged. The event also carries isReady and the last load error code.
     */
    @Override
    public void clientInvokingShowAd(String placement, String error) {
        if ("Ad Not Ready".equals(error)) {
            error = appendLimitation(error);
        }
        AdEventUtil.trackAdShowEvent("banner", getPlacementName(), placement, error,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement,error);
    }

    /**
     * AdMob calls this after destroying its view. The app listener is cleared after the base
     * teardown, so no later callback reaches it, and the status goes back to idle.
     */
    @Override
    public void destroyAd() {
        super.destroyAd();
        AdLogger.logDebugTagged(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    public void loadAd() {
        loadAd(null);
    }

    /**
     * mTag takes the current time as an identifier that every later event of this load carries.
     * The AdMob subclass calls this before making its first request.
     */
    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("banner", mAdUnitIds.toString(), placement, mTag);
    }


    public void onClientShowingLimitation(String msg) {
        onClientShowingLimitation(null, msg);
    }

    public void setAdListener(BannerAdListener mListener) {
        mAdListener = mListener;
    }

    public void setAdaptive(boolean isAdaptive) {
        this.mAdaptive = isAdaptive;
    }

    /**
     * Records mShowPlacement for impression, click and paid events, and tracks the showing event
     * with the network and creative of the last load. It attaches no view itself.
     */
    @Override
    public void showAd(ViewGroup container, String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + adUnitId);
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("banner", getPlacementName(), placement, mNetworkName,
                mCreativeId, mTag, adUnitId);
    }

    /**
     * Without an app listener, a blocked load is neither tracked nor reported.
     */
    public void callLoadRestrict() {
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement, "Ad Load Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    /**
     * The show event is always tracked. The extra tracking and onAdDisplayFailed happen only when
     * an app listener is set.
     */
    public void callShowRestrict() {
        AdEventUtil.trackAdShowEvent("banner", adUnitId, placement, "Ad Show Restrict",
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement, "Ad Show Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }

    /**
     * A true result blocks the load and the base loadAd is skipped.
     */
    @Override
    public void loadAd(String placement) {
        if (AdRestrictor.getInstance().shouldLoadAd("banner")) {
            AdLogger.logDebugTagged(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        super.loadAd(placement);
    }

    /**
     * Unlike clientInvokingShowAd, appends the limitation to any message while the ad is not
     * ready. It only tracks the event: the base class is not called and the app listener is not
     * told.
     */
    public void onClientShowingLimitation(String placement, String msg) {
        if (!isReady()) {
            msg = appendLimitation(msg);
        }
        AdEventUtil.trackAdShowEvent("banner", getPlacementName(), placement, msg,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }
}
