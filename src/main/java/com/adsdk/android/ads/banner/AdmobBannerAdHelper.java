/*
 * Loads an AdMob banner by walking a list of ad unit ids and shows it in a container the caller
 * supplies. loadAdInternal resets the walk, and loadNextAdUnit builds a fresh AdView for each id.
 * The shared adListener either reports success or, on failure, moves on to the next id until the
 * list runs out. The adView, isLoaded, layers and adUnitId fields are shared between these calls
 * and the listener callbacks, and the callbacks read whatever AdView is current. Events are
 * tracked through AdEventUtil and forwarded to the base class's mInternalAdListener, and
 * mAutoRefresh decides whether a view may be resumed.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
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

public class AdmobBannerAdHelper extends OxBannerAdHelper{

    /**
     * Current view: null before the first load and after destroyAd. Each loadNextAdUnit call
     * replaces it, so a callback from an earlier request reads the newest view.
     */
    public AdView adView;
    /**
     * Written in the listener's load callbacks and read by isReady. volatile makes such a write
     * visible to a reader on another thread.
     */
    public volatile boolean isLoaded;
    /**
     * showAd and loadNextAdUnit resume the view only while this is true. stopAutoRefresh clears it
     * and pauses the view, and startAutoRefresh sets it and resumes the view.
     */
    public boolean mAutoRefresh = true;

    public AdmobBannerAdHelper(Activity activity,String placementId) {
        super(activity,placementId);
    }

    /**
     * Reports paid revenue for the current ad unit, tagged with the show placement and the load's
     * mTag. The adapter name falls back to "unknown" when there is no view or response info.
     */
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            String adapterName = "unknown";
            if (adView != null && adView.getResponseInfo() != null) {
                adapterName = adView.getResponseInfo().getMediationAdapterClassName();
            }
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "banner",adapterName, adValue, mShowPlacement,
                    mTag, mTag);
        }
    };

    /**
     * Destroys the view before the base classes clear the app listener and status. adView is
     * nulled even when it was already null, so the loaded, failed, impression and click callbacks
     * stop forwarding.
     */
    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        super.destroyAd();
    }

    /**
     * Hides and pauses the view without detaching it. showAd makes it visible again, and resumes
     * it only while auto refresh is on.
     */
    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        pauseAd();
    }

    @Override
    public boolean isReady() {
        return isLoaded;
    }

    /**
     * super records the request and a new mTag first. layers is set to -1 so that the increment in
     * loadNextAdUnit starts at index 0.
     */
    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        super.loadAdInternal(placement, isReload);
        isLoaded = false;
        this.placement = placement;
        layers = -1;
        AdLogger.logDebug("Request AdmobBannerAdHelper \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAdUnit();
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void stopAutoRefresh() {
        mAutoRefresh = false;
        pauseAd();
    }
    /**
     * Needs mAdUnitIds to hold an entry at the incremented layers. isAllFailed marks the last id:
     * with three ids it is false for layers 0 and 1 and true for 2.
     */
    public final void loadNextAdUnit() {
        layers++;
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.logDebug("Request AdmobBannerAdHelper frequency " + layers + ", id = " + adUnitId);
        // Each id gets a fresh AdView, which replaces the previous one; that one is destroyed below.
        AdView previous = adView;
        adView = new AdView(mActivity);
        // Kept paused until showAd, or taking a shown view's place below, resumes it with auto
        // refresh on.
        pauseAd();
        adView.setAdSize(createAdSize(mActivity));
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(adListener);
        adView.setOnPaidEventListener(this.paidEventListener);
        if (previous != null) {
            previous.destroy();
            // The new view is resumed only when AdUtils.takePlace returns true, auto refresh is on
            // and the view is VISIBLE. Otherwise it stays paused from above.
            if (AdUtils.takePlace(previous, adView) && mAutoRefresh && adView.getVisibility() == View.VISIBLE) {
                adView.resume();
            }
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        // One adapter request is tracked per id tried, so a load that falls through three ids
        // tracks three.
        trackAdAdapterRequest("banner");
        adView.loadAd(adRequest);
    }
    /**
     * A single listener serves every AdView made by loadNextAdUnit, so adapter names come from the
     * current adView and not from the view that fired the callback.
     */
    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            isLoaded = true;
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterName = null;
            if (responseInfo != null) {
                adapterName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterLoadedEvent("banner", adUnitId, placement, getDuration(mRequestTimestamp), null,
                    adapterName, null, 0, 0L, null, 0.0, mTag);

            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null,
                        adapterName, null, 0, 0L, null, 0.0);
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            isLoaded = false;
            // Each failure makes the base listener reset mRequestTimestamp. A later id's duration
            // therefore counts from the previous failure, not from the start of loadAd.
            AdEventUtil.trackAdAdapterLoadFailedEvent("banner", adUnitId, placement, adError.getMessage(),
                    getDuration(mRequestTimestamp), mTag);

            if (mInternalAdListener != null && adView != null) {
                // The numeric code becomes a string that the base listener keeps in mErrorCode.
                // The app hears about every failed id, not just the last one.
                mInternalAdListener.onAdLoadFailed(adUnitId, "" + adError.getCode(),
                        adError.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // With ids [a, b, c], a failure at layers 0 or 1 loads the next id. A failure at
            // layers 2 ends the walk with isLoaded false.
            if (layers < mAdUnitIds.size() -1) {
                loadNextAdUnit();
            }

        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterName = null;
            if (responseInfo != null) {
                adapterName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterImpressionEvent("banner", adUnitId, placement, null,
                    adapterName, "", 0, 0L, null, 0.0, mTag, mTag);

            if (mInternalAdListener != null && adView != null) {
                // The app gets mShowPlacement, the placement passed to showAd, while the tracked
                // event uses the load placement.
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null,
                        adapterName, "", 0, 0L, null, 0.0);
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
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterName = null;
            if (responseInfo != null) {
                adapterName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterClickEvent("banner", adUnitId, placement, null,
                    adapterName, null, 0, null, 0.0, mTag, mTag);

            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null,
                        adapterName, null, 0, null, 0.0);
            }

        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            String adapterName = null;
            if (responseInfo != null) {
                adapterName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterCloseEvent("banner", adUnitId, placement, null,
                    adapterName, null, 0, 0L, null, 0.0, getDuration(mShowingTimestamp), mTag, mTag);

            // Unlike the loaded, failed, impression and click forwards, this one does not require
            // adView to be non-null.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(adUnitId, placement, null,
                        adapterName, null, 0, 0L, null, 0.0, getDuration(mShowingTimestamp));
            }

        }
    };

    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        // A true result blocks the show: the restriction is reported and nothing is attached.
        if (AdRestrictor.getInstance().shouldShowAd("banner")) {
            AdLogger.logDebug( "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (adView == null || adContainer == null) {
            clientInvokingShowAd(placement,"AdView is null or AdContainer is null");
            return;
        }
        String msg = null;
        // A view that has not finished loading is still attached. The message only labels the show
        // event, and clientInvokingShowAd appends the limitation text to it.
        if (!isReady()) {
            msg = "Ad Not Ready";
        }
        clientInvokingShowAd(placement,msg);
        // The show event has already been tracked at this point. At the memory limit the view is
        // neither resumed nor attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
            AdEventUtil.trackAdMemoryLimitedEvent("banner", adUnitId, placement, mTag);
            return;
        }
        if (mAutoRefresh) {
            adView.resume();
        }
        adView.setVisibility(View.VISIBLE);
        // A View can have only one parent, and addView throws if it still has one, so the view is
        // detached from any earlier container first.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(adView);
        }
        // Whatever the container held, including another banner, is removed so that only this view
        // remains.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // The base call records mShowPlacement, which later impression, click and paid events use,
        // and tracks the showing event.
        super.showAd(adContainer,placement);
    }

    public final void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * An adaptive size needs the screen width in dp: 1080 px at density 2.625 gives 411 dp after
     * the cast truncates. A context that is not an Activity, or setAdaptive(false), falls back to
     * the fixed AdSize.BANNER.
     */
    public final AdSize createAdSize(Context context) {
        if (context instanceof Activity && mAdaptive) {
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int)(widthPixels / density));
        } else {
            return AdSize.BANNER;
        }
    }
}
