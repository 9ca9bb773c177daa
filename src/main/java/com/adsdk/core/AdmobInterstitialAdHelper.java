/*
 * Loads and shows AdMob interstitial ads through a waterfall of ad unit ids. loadAdInternal resets
 * the layer index, and loadAdAtCurrentLayer advances it and requests the next id on the UI thread;
 * each load failure steps to the following id until the list runs out. A successful load stores
 * the ad and attaches the full-screen and paid-event callbacks, which report to AdEventUtil and
 * the internal listener. The interstitialAd field is the shared state: non-null means ready, and
 * it is cleared on load failure, dismissal, show failure and destroyAd.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Set only by onAdLoaded; isReady depends on nothing but this being non-null.
     */
    public InterstitialAd interstitialAd;

    public AdmobInterstitialAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    @Override
    public void destroyAd() {
        // Cleared before the base teardown so isReady already returns false while super.destroyAd
        // runs.
        interstitialAd = null;
        // Removes only main-handler messages posted with this helper as the token.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        if (mActivity == null) {
            return;
        }
        isReturn = false;
        this.placement = placement;
        // Starts at -1 because loadAdAtCurrentLayer increments before indexing, so the first
        // request uses index 0.
        layers = -1;
        super.loadAdInternal(placement, isReload);
        AdLogger.logDebug("Request AdmobInterstitialAdHelper \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        // Begins the waterfall; further layers are requested only from onAdFailedToLoad.
        loadAdAtCurrentLayer();
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // The restriction check runs before the activity check, so a restricted show is reported
        // through callShowRestrict even when mActivity is null.
        if (AdRestrictor.getInstance().shouldShowAd("interstitial")) {
            AdLogger.logDebug("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (mActivity == null) {
            return;
        }
        // Readiness and memory checks run on the UI thread, the same thread the load callbacks are
        // requested from.
        mActivity.runOnUiThread(() -> {
            if (!isReady()) {
                // Not-ready failures go to both the listener and clientInvokingShowAd, while the
                // memory-limit branch below reports only through reportShowFailed.
                reportShowFailed(placement, "Ad Not Ready");
                clientInvokingShowAd(placement, "Ad Not Ready");
                return;
            }

            if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
                AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
                reportShowFailed(placement, "Memory limit reached");
                return;
            }

            clientInvokingShowAd(placement, null);
            super.showAd(placement);
            // The show is deferred 100 ms after the base showAd call; the null check covers the ad
            // being cleared by destroyAd or a callback in that gap.
            new Handler().postDelayed(() -> {
                if (interstitialAd != null)
                    interstitialAd.show(mActivity);
            }, 100);
        });

    }

    /**
     * Shared by every layer's request, so adUnitId and layers here always refer to the most
     * recently requested id.
     */
    public final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            interstitialAd = null;
            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, placement, loadAdError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null){
                mInternalAdListener.onAdLoadFailed(adUnitId, loadAdError.getCode() + "", loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // try the next ad unit id while any are left
            if (layers < mAdUnitIds.size() - 1) {
                // With three ids: failure at layer 0 gives 0 < 2 and loads layer 1, failure there
                // loads layer 2, and failure at layer 2 gives 2 < 2, ending the waterfall.
                loadAdAtCurrentLayer();
            }
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // Qualified with the outer class because the callback parameter shadows the field.
            AdmobInterstitialAdHelper.this.interstitialAd = interstitialAd;
            // Both callbacks are attached before the load is reported, so a show triggered from
            // the listener already has them.
            AdmobInterstitialAdHelper.this.interstitialAd.setFullScreenContentCallback(fullScreenCallback);
            AdmobInterstitialAdHelper.this.interstitialAd.setOnPaidEventListener(paidEventListener);

            ResponseInfo responseInfo = interstitialAd.getResponseInfo();
            // The mediation adapter class name is kept as the network name for the load events.
            mNetworkName = responseInfo.getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, placement, getDuration(mRequestTimestamp), null, mNetworkName, null, 0, 0, null, 0, mTag);
            if (mInternalAdListener != null){
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, mNetworkName, null, 0, 0, null, 0);
            }
        }
    };

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when the ad was cleared before revenue arrived.
            String network = "unknown";
            if (interstitialAd != null) {
                network = interstitialAd.getResponseInfo().getMediationAdapterClassName();
            }
            // Uses mShowPlacement, the placement of the show, rather than the load placement.
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "interstitial", network, adValue, mShowPlacement, mTag, mTag);
        }
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            String network = null;
            if (interstitialAd != null) {
                ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                if (responseInfo != null) {
                    network = responseInfo.getMediationAdapterClassName();
                }
            }
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, placement, null, network, null, 0, null, 0, mTag, mTag);
            if (mInternalAdListener != null){
                mInternalAdListener.onAdClicked(adUnitId, placement, null, network, null, 0, null, 0);
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // destroyAd or a failed second show may already have cleared the ad.
            String network = interstitialAd == null ? null : interstitialAd.getResponseInfo().getMediationAdapterClassName();

            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, placement, null, network, null, 0, 0, null, 0,
                    getDuration(mShowingTimestamp), mTag, mTag);

            if (mInternalAdListener != null){
                mInternalAdListener.onAdClosed(adUnitId, mShowPlacement, null, network, null, 0, 0, null, 0,
                        getDuration(mShowingTimestamp));
            }
            // Cleared only after reporting, so the network name above could still be read from the
            // ad.
            interstitialAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            String network = interstitialAd == null ? null : interstitialAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, placement, null, network,
                    null, 0, null, adError.getMessage(), getDuration(mRequestTimestamp), mTag, mTag);
            if (mInternalAdListener != null){
                mInternalAdListener.onAdDisplayFailed(adUnitId, adError.getMessage(), mShowPlacement, null, network, null, 0, null,
                        getDuration(mRequestTimestamp));
            }
            // A failed ad is not shown again; isReady is false until the next load.
            interstitialAd = null;
            // Only when mReload is set; the flag is raised before loadAdInternal, which restarts
            // the waterfall at the first id.
            if (mReload) {
                mIsReloadingInDisplayFailed = true;
                loadAdInternal(placement, true);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Impression events use the load placement for tracking but mShowPlacement for the
            // listener.
            String network = interstitialAd == null ? null : interstitialAd.getResponseInfo().getMediationAdapterClassName();

            AdEventUtil.trackAdAdapterImpressionEvent("interstitial", adUnitId, placement,
                    null, network, null, 0, 0, null, 0, mTag, mTag);
            if (mInternalAdListener != null){
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, network, null, 0, 0, null, 0);
            }
        }
    };

    private void loadAdAtCurrentLayer() {
        mActivity.runOnUiThread(() -> {
            layers++;
            // True only when this request uses the last id; with three ids, layers 2 gives 2 == 2,
            // and an empty list gives false.
            isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
            adUnitId = mAdUnitIds.get(layers);
            AdLogger.logDebug("Request AdmobInterstitialAdHelper frequency " + layers + ", id = " + adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", getPlacementName(), placement, layers, mTag);
            // The result arrives on loadCallback, which either stores the ad or advances to the
            // next layer.
            InterstitialAd.load(mActivity, adUnitId, adRequest, loadCallback);
        });
    }

    /**
     * Reports only to the internal listener and does nothing when it is null; the network name is
     * read only if the ad and its response info both exist.
     */
    public final void reportShowFailed(String placement, String errorInfo) {
        if (mInternalAdListener != null) {
            String network = null;
            if (interstitialAd != null) {
                ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                if (responseInfo != null) {
                    network = responseInfo.getMediationAdapterClassName();
                }
            }
            // The duration is measured from the load request timestamp, not from the show attempt.
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorInfo, placement, null, network, null, 0, null, getDuration(mRequestTimestamp));
        }
    }

    // -------------- sub class override ----------------

    @Override
    public void callAdLoadSuccess() {
    }
}
