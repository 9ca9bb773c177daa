/*
 * Loads and shows medium-rectangle AdMob banners for one placement, walking the list of ad unit
 * ids as fallback layers. loadAdInternal resets the layer counter and calls requestAdView, which
 * builds a fresh AdView for each layer, and the shared adListener moves on to the next id after
 * each load failure until the list runs out. The listener callbacks report load, failure, click,
 * impression, close and paid events through AdEventUtil and the internal listener, reading the
 * current adView's ResponseInfo. showAd moves the view into a caller's container, while hidAd,
 * stopAutoRefresh and destroyAd pause or release it.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdUtils;
import com.adsdk.core.AdRestrictor;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class AdMobMrecAdHelper extends OxMrecAdHelper {

    public AdView adView;
    public boolean autoRefreshEnabled = true;
    /**
     * Set to false when a load starts and when one fails, and to true when one succeeds; isReady
     * returns it unchanged.
     */
    public volatile boolean adReady;

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when there is no view or the response info is missing, so
            // revenue is still logged.
            String network = (adView != null && adView.getResponseInfo() != null) ? adView.getResponseInfo().getMediationAdapterClassName() : "unknown";
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "mrec", network, adValue, mShowPlacement, mTag, mTag);
        }
    };

    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adReady = true;
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterClassName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();

            // Both this event and the internal callback time the load from mRequestTimestamp.
            // Fields this listener has no data for are passed as null or zero.
            AdEventUtil.trackAdAdapterLoadedEvent("mrec", adUnitId, placement, getDuration(mRequestTimestamp),
                    null, adapterClassName, null, 0, 0L, null, 0, mTag);
            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp),
                        null, adapterClassName, null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            adReady = false;
            AdEventUtil.trackAdAdapterLoadFailedEvent("mrec", adUnitId, placement,
                    loadAdError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, loadAdError.getCode() + "", loadAdError.getMessage(),
                        placement, getDuration(mRequestTimestamp));
            }

            // Fall back to the next ad unit id, if any is left
            if (layers < mAdUnitIds.size() - 1) {
                // With three ids, failures at layers 0 and 1 each request the next id. A failure
                // at layer 2 fails the check 2 < 2, so loading stops there.
                requestAdView();
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterClassName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
            // Close timing is measured from mShowingTimestamp, not from the request time.
            AdEventUtil.trackAdAdapterCloseEvent("mrec", adUnitId, placement,
                    null, adapterClassName, "",0,0,
                    null,0,
                    getDuration(mShowingTimestamp),mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(adUnitId, placement, null, adapterClassName, "", 0,
                        0L, null, 0.0, getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterClassName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();

            AdEventUtil.trackAdAdapterClickEvent("mrec", adUnitId, placement,
                    null, adapterClassName, null,0,null,0, mTag,mTag);
            if (mInternalAdListener != null && adView != null) {
                // The internal click callback gets mShowPlacement, while the tracked event above
                // uses the load placement.
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, adapterClassName, null,0, null,0.0);
            }
        }


        @Override
        public void onAdImpression() {
            super.onAdImpression();
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterClassName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();

            AdEventUtil.trackAdAdapterImpressionEvent("mrec", adUnitId, placement,
                    null, adapterClassName, "",0,0,
                    null,0, mTag,mTag);
            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, adapterClassName, "",0, 0L,null,0.0);
            }
        }

    };

    public AdMobMrecAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        super.loadAdInternal(placement, isReload);
        adReady = false;
        // Starting at -1 lets the increment in requestAdView select index 0 for the first request.
        layers = -1;
        this.placement = placement;

        AdLogger.logDebug("Request AdMobMrecAdHelper \uff0c" + placement +", mAdUnitIds : " + mAdUnitIds.toString());
        requestAdView();
    }

    private void requestAdView() {
        layers++;
        // isAllFailed marks the last layer. With three ids, it is true only when layers is 2. An
        // empty list leaves it false, and the get below then throws IndexOutOfBoundsException.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);

        AdLogger.logDebug("Request AdMobMrecAdHelper frequency " + layers + ", id  = " + adUnitId);
        // Each request builds a fresh AdView, which replaces the field that the listeners and
        // show/hide read. The previous view is destroyed below.
        AdView previous = adView;
        adView = new AdView(mActivity);
        // Pauses the new view at once so it does not refresh while unshown. showAd, or taking a
        // shown view's place below, resumes it only when auto refresh is enabled.
        pauseAdView();
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(adListener);
        adView.setOnPaidEventListener(paidEventListener);
        if (previous != null) {
            previous.destroy();
            if (AdUtils.takePlace(previous, adView) && autoRefreshEnabled && adView.getVisibility() == View.VISIBLE) {
                adView.resume();
            }
        }
        // Each layer sends a new default request, and trackAdAdapterRequest records it before
        // loadAd starts.
        AdRequest adRequest = new AdRequest.Builder().build();
        trackAdAdapterRequest("mrec");
        adView.loadAd(adRequest);
    }

    @Override
    public void showAd(ViewGroup adContainer, String showPlacement) {
        // A true result from shouldShowAd blocks the show: callShowRestrict is reported and the
        // view is left untouched.
        if (AdRestrictor.getInstance().shouldShowAd("mrec")) {
            AdLogger.logDebug("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (adView == null || adContainer == null) {
            clientInvokingShowAd(showPlacement, "AdView is null or AdContainer is null");
            return;
        }

        // The show call is reported with "Ad Not Ready" when no load has succeeded, but attaching
        // still goes ahead.
        clientInvokingShowAd(showPlacement, isReady() ? null : "Ad Not Ready");

        // When the memory limit is reached, the show call has already been reported but the view
        // is never attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventUtil.trackAdMemoryLimitedEvent("mrec", adUnitId, showPlacement, mTag);
            return;
        }

        if (autoRefreshEnabled) {
            adView.resume();
        }

        adView.setVisibility(View.VISIBLE);
        // The view is detached from any earlier parent first, because Android throws
        // IllegalStateException when a view that already has a parent is added to another one.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // Reached only after the view is attached, so the parent class runs its show logic only
        // for shown ads.
        super.showAd(adContainer, showPlacement);
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }


    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // Clearing the field makes later showAd calls fail with the null message, and stops the
        // listeners from reading a destroyed view.
        adView = null;
        super.destroyAd();
    }

    @Override
    public void stopAutoRefresh() {
        autoRefreshEnabled = false;
        // Pausing stops refresh on the current view, and the cleared flag keeps showAd and
        // requestAdView from resuming it again.
        pauseAdView();
    }

    @Override
    public void startAutoRefresh() {
        autoRefreshEnabled = true;
        // This resumes the view even when it is hidden; only the flag set above governs later show
        // calls.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    /**
     * Null-safe because requestAdView pauses before it configures the view, and destroyAd can
     * leave the field null.
     */
    private void pauseAdView() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        // The view stays in its container but is marked GONE and paused. showAd sets it visible
        // again and resumes it only when auto refresh is on.
        adView.setVisibility(View.GONE);
        pauseAdView();
    }
}
