/*
 * Base MREC helper that picks a concrete subclass by mediation platform and turns ad network
 * callbacks into status fields, tracked events and client callbacks. Network callbacks arrive
 * through mInternalAdListener, which updates mAdStatus, mErrorCode, mNetworkName and mCreativeId.
 * It then tracks an event and forwards the callback to the client MrecAdListener, but both only
 * when a listener is set. loadAd checks AdRestrictor before handing off to the base class, and
 * loadAdInternal stamps the request time and mTag. That mTag value ties together every event
 * tracked until the next load. destroyAd clears the client listener, so callbacks after it are
 * neither tracked nor forwarded.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.AdStateListener;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;

/**
 * MREC ad helper base class.
 *
 * <p>Concrete implementations include {@link MaxMrecAdHelper} and {@link AdMobMrecAdHelper}.
 *
 */
public abstract class OxMrecAdHelper extends BaseAdHelper implements IBannerAd {

    /** Log tag for MREC ad operations */
    private static final String TAG = "OxMrecAd";

    /** Creates a MREC ad instance based on mediation platform.
     * @param activity Activity context
     * @param placement Ad placement identifier
     * @return MaxMrecAdHelper for platform 0, otherwise AdMobMrecAdHelper
     */
    public static OxMrecAdHelper createAd(Activity activity, String placement) {
        int platform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        // Platform 0 selects the Max helper; any other value selects the AdMob helper.
        if (platform == 0) {
            return new MaxMrecAdHelper(activity, placement);
        } else {
            return new AdMobMrecAdHelper(activity, placement);
        }
    }

    /**
     * Client listener, null until setAdListener and reset to null by destroyAd; every callback
     * checks for null before tracking or forwarding.
     */
    private MrecAdListener mAdListener;
    /**
     * Protected so subclasses can reach it; each callback here reports through the shared fields
     * and mAdListener rather than returning anything.
     */
    protected AdStateListener mInternalAdListener = new AdStateListener() {
        @Override
        public void onAdLoaded(String adUnitId, String placement, long loadedDuration, String adSize,
                               String networkName, String waterfallName, int networkResponses, long latencyMillis,
                               String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
            // Kept so that showAd can attach the network and creative of the loaded ad to its
            // showing event.
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            // Clears any code left by an earlier failure, so later show events report an empty
            // error code after a successful load.
            mErrorCode = "";
            if (mAdListener != null) {
                AdEventUtil.trackAdLoadedEvent("mrec", getPlacementName(), placement, loadedDuration, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                mAdListener.onAdLoaded();
            }
            // Runs whether or not a client listener is set, and only after onAdLoaded has been
            // forwarded, so the client first sees a load and the ad is then hidden.
            if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
                hidAd();
                AdEventUtil.trackAdMemoryLimitedEvent("mrec", getPlacementName(), placement, mTag);
            }
        }

        @Override
        public void onAdEnd() {
            if (mAdListener != null) {
                // The start and end callbacks map to the MREC expand and collapse callbacks: start
                // means expanded, end means collapsed.
                mAdListener.onAdCollapsed();
            }
        }

        @Override
        public void onAdStart() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, String errorCode, String errorMessage, String placement, long failedDuration) {
            AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            // Stored so that the show events built in onClientShowingLimitation,
            // clientInvokingShowAd and callShowRestrict can report the last load error.
            mErrorCode = errorCode;
            if (mAdListener != null) {
                AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement, errorMessage, failedDuration, mTag);
                // Passes the string form of the whole mAdUnitIds collection, not the single
                // adUnitId this callback received.
                mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
            }
        }

        @Override
        public void onAdDisplayed(String adUnitId, String placement, String adSize, String networkName,
                                  String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                AdEventUtil.trackAdImpressionEvent("mrec", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdDisplayFailed(String adUnitId, String errorMessage, String placement, String adSize, String networkName,
                                         String waterfallName, int networkResponses, String creativeId, long failedDuration) {
            if (mAdListener != null) {
                AdEventUtil.trackAdShowFailedEvent("mrec", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, errorMessage, failedDuration, mTag);
                mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
            }
        }

        @Override
        public void onAdClicked(String adUnitId, String placement, String adSize, String networkName,
                                String waterfallName, int networkResponses, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);
            if (mAdListener != null) {
                AdEventUtil.trackAdClickEvent("mrec", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, creativeId, revenue, mTag);
                mAdListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed(String adUnitId, String placement, String adSize, String networkName, String waterfallName,
                               int networkResponses, long latencyMillis, String creativeId, double revenue, long showingDuration) {
            if (mAdListener != null) {
                AdEventUtil.trackAdCloseEvent("mrec", getPlacementName(), placement, adSize, networkName, waterfallName, networkResponses, latencyMillis, creativeId, revenue, showingDuration, mTag);
                mAdListener.onAdClosed();
            }
        }

    };

    /** Creates a MREC ad instance.
     * @param activity Activity context
     * @param placement Ad placement identifier
     */
    public OxMrecAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * Sets mrec ad listener.
     * @param listener Ad listener for mrec events
     */
    public void setAdListener(MrecAdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + adUnitId);
        // This base version only records the placement and tracks a showing event with the network
        // and creative saved at load; it adds nothing to adContainer.
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("mrec", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        AdLogger.logDebugTagged(TAG, "destroy ad for " + adUnitId);
        // Cleared after super.destroyAd, so any internal callback that still arrives skips both
        // event tracking and the client callback.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    public void loadAd() {
        // A null placement is passed through to the restriction check and the base load.
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        // A true result means loading is restricted: the failure is reported through
        // callLoadRestrict and super.loadAd never runs.
        if (AdRestrictor.getInstance().shouldLoadAd("mrec")) {
            AdLogger.logDebugTagged(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        super.loadAd(placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        // mRequestTimestamp feeds getDuration in the restrict-failure events, and mTag takes the
        // same clock reading as a correlation id for the events that follow.
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("mrec", getPlacementName(), placement, mTag);
    }


    public void onClientShowingLimitation(String limitation) {
        // Delegates with a null placement.
        onClientShowingLimitation(null, limitation);
    }

    public void onClientShowingLimitation(String placement, String limitation) {
        // The limitation text is passed through appendLimitation only when no ad is ready; a ready
        // ad reports the caller's text unchanged.
        if (!isReady()) {
            limitation = appendLimitation(limitation);
        }
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, limitation, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @Override
    public void clientInvokingShowAd(String placement, String limitation) {
        // Only the exact text "Ad Not Ready" is extended; any other limitation is tracked as
        // given.
        if ("Ad Not Ready".equals(limitation)) {
            limitation = appendLimitation(limitation);
        }
        // The show event is tracked before the base class handles the call.
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, limitation, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, limitation);
    }

    public void callLoadRestrict() {
        if (mAdListener != null) {
            // Uses the inherited placement field rather than a show placement, with the duration
            // measured from the last loadAdInternal request.
            AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement, "Ad Load Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    public void callShowRestrict() {
        // The show event is always tracked. With a listener set, a load-failed event with the same
        // text is also tracked, and the client gets onAdDisplayFailed.
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, "Ad Show Restrict", getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement, "Ad Show Restrict", getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }
}
