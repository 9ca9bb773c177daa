/*
 * Wraps the Google Mobile Ads app-open ad in the shared open-ad helper contract. loadAdInternal
 * resets the unit index and calls loadNextAdUnit, which requests the unit on the UI thread.
 * loadCallback either stores the ad or schedules a backoff retry on the shared main handler,
 * tagged with this helper. showAd checks the restrictor, readiness and memory limit, then shows
 * after a short delay through fullScreenCallback, which reports to analytics and
 * mInternalAdListener. The appOpenAd field is the state all of these share: non-null means a
 * loaded, unshown ad.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.HandlerThreads;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.concurrent.TimeUnit;

public class AppOpenAdHelper extends OxOpenAdsHelper {
    /**
     * Set only in onAdLoaded, and cleared on load failure, dismissal and destroyAd, so isReady
     * simply tests it for null.
     */
    public AppOpenAd appOpenAd;

    public AppOpenAdHelper(Activity activity, String adId) {
        super(activity, adId);
    }

    @Override
    public void destroyAd() {

        appOpenAd = null;

        // Drops this helper's own posts on the shared handler (its scheduled retry load). The
        // delayed show in showAd uses its own Handler and is not cleared here.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();

    }

    @Override
    public boolean isReady() {
        return appOpenAd != null;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReloading) {
        if (mActivity == null) return;
        this.placement = placement;

        // Starts one below the first index because loadNextAdUnit increments before reading, so
        // each load begins at unit 0.
        layers = -1;

        // placement is stored before this call, so the callbacks that read the field later see
        // this request's placement.
        super.loadAdInternal(placement,isReloading);

        AdLogger.logDebug("Request AdmobOpenAdsHelper ，"+placement + ", mAdUnitIds : " + mAdUnitIds.toString());

        loadNextAdUnit();
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(final String placement) {

        // When the restrictor answers true the show is blocked, callShowRestrict is reported, and
        // the ad stays loaded for a later call.
        if (AdRestrictor.getInstance().shouldShowAd("opneAds")) {

            AdLogger.logDebug("show ad Restrict "+adUnitId);

            callShowRestrict();
            return;
        }


        if (mActivity == null) return;
        // The checks and the show run on the UI thread, so the Handler created below binds to the
        // main looper.
        mActivity.runOnUiThread(() -> {

            if (!isReady()) {
                notifyShowFailed(placement, "Ad Not Ready");
                clientInvokingShowAd(placement, "Ad Not Ready");
                return;
            }
            if (OxRemoteConfigHelper.isMemoryLimitReached("opneAds")) {
                AdEventUtil.trackAdMemoryLimitedEvent("opneAds", adUnitId, placement, mTag);
                notifyShowFailed(placement, "Memory limit reached");
                return;
            }

            clientInvokingShowAd(placement, null);
            super.showAd(placement);
            // appOpenAd is checked again after the 100 ms delay, because destroyAd or a callback
            // may have cleared it in the meantime; if it was, nothing is shown and no failure is
            // reported.
            new Handler().postDelayed(() -> {
                if (appOpenAd != null) {
                    appOpenAd.setFullScreenContentCallback(fullScreenCallback);
                    appOpenAd.show(mActivity);
                }
            }, 100);
        });
    }

    private void loadNextAdUnit() {
        mActivity.runOnUiThread(() -> {
            layers++;
            // Reads the list without a bounds check, so mAdUnitIds needs at least one entry here.
            adUnitId = mAdUnitIds.get(layers);

            // True only when the chosen index is the last one. Since layers is 0 here after the
            // reset, this holds for a single-unit list.
            isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
            AdLogger.logDebug("Request AdmobOpenAdsHelper frequency " + layers + ", id = " + adUnitId);

            AdRequest request = new AdRequest.Builder().build();

            trackAdAdapterRequest("opneAds");

            AppOpenAd.load(mActivity, adUnitId, request, loadCallback);
        });
    }


    /**
     * Reports a show failure before any SDK call, reading the adapter class only when both the ad
     * and its response info exist.
     */
    private void notifyShowFailed(String placement, String error) {
        if (mInternalAdListener != null) {
            String className = null;
            if (appOpenAd != null) {
                ResponseInfo responseInfo = appOpenAd.getResponseInfo();
                className = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            }
            mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null,  className,null,0,null,getDuration(mRequestTimestamp));
        }
    }


    public final AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);


            AdEventUtil.trackAdAdapterLoadFailedEvent("opneAds", adUnitId, placement, loadAdError.getMessage(),getDuration(mRequestTimestamp),mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, loadAdError.getCode() + "", loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // The retry is posted with this helper as its token, so destroyAd's
            // removeCallbacksAndMessages(this) cancels a pending retry.
            if (mReload) {
                mIsReloadingInLoadFailed = true;

                // retry with exponential backoff, capped at the max retry attempt
                mRetryAttempt++;
                // The delay is 2 raised to min(cap, attempt) seconds. For example, the third
                // straight failure with a cap of at least 3 waits 2^3 = 8 s = 8000 ms. Past the
                // cap, the delay stays at 2^cap seconds.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2,
                        Math.min(mMaxRetryAttempt, mRetryAttempt)));

                HandlerThreads.getInstance().getMainHandler().postAtTime(() -> loadAdInternal(placement, true), AppOpenAdHelper.this, SystemClock.uptimeMillis() + delayMillis);
            }
            appOpenAd = null;
        }

        @Override
        public void onAdLoaded(AppOpenAd ad) {
            super.onAdLoaded(ad);

            // Resetting the counter makes the next failure after a success wait 2 s again instead
            // of continuing the old backoff.
            mRetryAttempt = 0;
            appOpenAd = ad;
            // Reads appOpenAd when revenue arrives rather than capturing ad, and falls back to
            // "unknown" if the helper was cleared first.
            appOpenAd.setOnPaidEventListener(adValue -> {
                String className = "unknown";
                if (appOpenAd != null) {
                    className = appOpenAd.getResponseInfo().getMediationAdapterClassName();
                }
                AdEventUtil.logAdmobImpressionRevenue(adUnitId, "opneAds", className, adValue, mShowPlacement,mTag,mTag);
            });

            String adapterClassName = appOpenAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterLoadedEvent("opneAds", adUnitId, placement, getDuration(mRequestTimestamp), null, adapterClassName, null,0,0,null,0.00,mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, adapterClassName,null,0,0,null,0.00);
            }
        }
    };


    public final FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();

                    // Close timing uses mShowingTimestamp, while the failure callbacks measure
                    // from mRequestTimestamp.
                    String adapterClassName = appOpenAd != null ? appOpenAd.getResponseInfo().getMediationAdapterClassName() : null;

                    AdEventUtil.trackAdAdapterCloseEvent("opneAds",adUnitId,placement,null,adapterClassName,null,0,0,null,0.00,getDuration(mShowingTimestamp),mTag,mTag);


                    // The listener is told only while the ad is still held. The ad is cleared
                    // after this, so a repeat dismissal is tracked but not forwarded.
                    if (mInternalAdListener != null && appOpenAd != null) {
                        mInternalAdListener.onAdClosed(adUnitId, mShowPlacement, null, adapterClassName,null,0,0, null, 0.00, getDuration(mShowingTimestamp));
                    }
                    // Clearing here makes isReady false, so a shown ad is never shown twice.
                    appOpenAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                    String adapterClassName = appOpenAd != null ? appOpenAd.getResponseInfo().getMediationAdapterClassName() : null;

                    AdEventUtil.trackAdAdapterShowFailedEvent("opneAds",adUnitId,placement,null,adapterClassName,null,0,null,adError.getMessage(),getDuration(mRequestTimestamp),mTag,mTag);

                    if (mInternalAdListener != null && appOpenAd != null) {
                        mInternalAdListener.onAdDisplayFailed(adUnitId, adError.getMessage(), mShowPlacement, null, adapterClassName,null,0,null, getDuration(mRequestTimestamp));
                    }

                    // appOpenAd is not cleared on a show failure. When mReload is set, the reload
                    // replaces it on success or clears it in onAdFailedToLoad.
                    if (mReload) {
                        mIsReloadingInDisplayFailed = true;

                        loadAdInternal(placement, true);
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {

                    String adapterClassName = appOpenAd != null ? appOpenAd.getResponseInfo().getMediationAdapterClassName() : null;

                    AdEventUtil.trackAdAdapterImpressionEvent("opneAds",adUnitId,placement,null,adapterClassName,null,0,0,null,0.00,mTag,mTag);

                    // Impression data is forwarded with mShowPlacement, the placement recorded for
                    // the show, not the load placement field used in tracking.
                    if (mInternalAdListener != null && appOpenAd != null) {
                        mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, adapterClassName,null,0,0, null, 0.00);
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    // This is the only callback that tolerates a missing response info. The others
                    // dereference getResponseInfo directly once the ad is there.
                    String adapterClassName = null;
                    if (appOpenAd != null) {
                        ResponseInfo responseInfo = appOpenAd.getResponseInfo();
                        adapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    }

                    AdEventUtil.trackAdAdapterClickEvent("opneAds",adUnitId,placement,null,adapterClassName,null,0,null,0.00,mTag,mTag);

                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, adapterClassName,null,0,null,0.00);
                    }
                }
            };


}
