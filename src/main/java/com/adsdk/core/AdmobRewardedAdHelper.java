/*
 * Loads rewarded ads from Google Mobile Ads by walking a waterfall of ad unit ids, shows them, and
 * reports each lifecycle step to AdEventUtil and the internal listener. loadAdInternal resets the
 * waterfall index, and loadRewardedAd requests one unit per call on the UI thread.
 * onAdFailedToLoad moves on to the next unit until the last one is reached, while onAdLoaded
 * stores the ad and attaches the full-screen and paid-event callbacks. showAd checks the
 * restriction, readiness and the memory limit, then shows the stored ad after 100 ms. The
 * rewardedAd field is the shared state: isReady reads it, and load failure, dismissal, show
 * failure and destroyAd clear it.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdmobRewardedAdHelper extends OxRewardedAdHelper {
    /**
     * Set only in onAdLoaded; a non-null value is exactly what isReady reports as a ready ad.
     */
    public RewardedAd rewardedAd;

    public AdmobRewardedAdHelper(Activity activity, String id) {
        super(activity, id);
    }

    @Override
    public void destroyAd() {
        rewardedAd = null;
        // Drops any messages on the shared main handler that were posted with this helper as their
        // token.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    /**
     * Left empty because load success is reported from loadCallback.onAdLoaded instead.
     */
    @Override
    public void callAdLoadSuccess() {

    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        // Without an activity no request is made and the waterfall state below is not reset.
        if (mActivity == null) {
            return;
        }

        isReturn = false;
        this.placement = placement;
        // Starts at -1 because loadRewardedAd increments before indexing, so the first request
        // uses index 0; with three ids, successive failures request indices 0, 1 and 2.
        layers = -1;
        super.loadAdInternal(placement, isReload);

        AdLogger.logDebug("Request AdmobRewardedAdHelper \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        // Use an activity context to get the rewarded video instance.
        loadRewardedAd();
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // The restriction check runs before the activity check, so a restricted show is reported
        // through callShowRestrict even when no activity is set.
        if (AdRestrictor.getInstance().shouldShowAd("rewarded")) {
            AdLogger.logDebug("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            // A show without a loaded ad is reported both as a display failure and to
            // clientInvokingShowAd with the reason.
            if (!isReady()) {
                notifyShowError(placement, "Ad Not Ready");
                clientInvokingShowAd(placement, "Ad Not Ready");
                return;
            }
            // Unlike the not-ready case, a memory-limited show is tracked as its own event and is
            // not passed to clientInvokingShowAd.
            if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
                AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, mTag);
                notifyShowError(placement, "Memory limit reached");
                return;
            }
            clientInvokingShowAd(placement, null);
            super.showAd(placement);
            // The show runs 100 ms later on the UI thread, so rewardedAd is checked again because
            // dismissal or destroyAd may have cleared it by then.
            new Handler().postDelayed(() -> {
                if (rewardedAd != null) {
                    rewardedAd.show(mActivity, rewardItem -> {
                        // Read when the reward is earned, so the network name is null if the ad
                        // has already been cleared.
                        String networkName = rewardedAd == null ? null : (rewardedAd.getResponseInfo() == null ? null : rewardedAd.getResponseInfo().getMediationAdapterClassName());
                        AdEventUtil.trackAdAdapterGottenCredit("rewarded", adUnitId, placement, null, networkName, null, 0, null, 0.0d, mTag, mTag);
                        if (mInternalAdListener != null) {
                            AdReward reward = new AdReward();
                            reward.setAmount(rewardItem.getAmount());
                            reward.setLabel(rewardItem.getType());
                            mInternalAdListener.trackReward(reward, adUnitId, mShowPlacement, networkName, null, 0, null, 0.0d);
                        }
                    });
                }
            }, 100);
        });
    }

    /**
     * The network name is null when no ad is loaded, and the duration is measured from the request
     * timestamp.
     */
    private void notifyShowError(String placement, String localizedMessage) {
        if (mInternalAdListener != null) {
            String networkName = rewardedAd == null ? null : (rewardedAd.getResponseInfo() == null ? null : rewardedAd.getResponseInfo().getMediationAdapterClassName());
            mInternalAdListener.onAdDisplayFailed(adUnitId, localizedMessage, placement, null, networkName, null, 0, null, getDuration(mRequestTimestamp));
        }
    }

    public final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Handle the error.
            rewardedAd = null;
            // Failure is tracked and reported first; the numeric error code is passed to the
            // listener as a string.
            AdEventUtil.trackAdAdapterLoadFailedEvent("rewarded", adUnitId, placement, loadAdError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, loadAdError.getCode() + "", loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
            }

            // Try the next ad unit of the waterfall
            if (layers < mAdUnitIds.size() - 1) {
                loadRewardedAd();
            }
        }

        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            // The parameter shadows the field, so the outer instance is named to store the ad.
            AdmobRewardedAdHelper.this.rewardedAd = rewardedAd;
            // Attaching the callbacks here means every later show, click, close and revenue event
            // of this ad reaches the listeners below.
            AdmobRewardedAdHelper.this.rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            AdmobRewardedAdHelper.this.rewardedAd.setOnPaidEventListener(paidEventListener);
            ResponseInfo responseInfo = rewardedAd.getResponseInfo();
            mNetworkName = responseInfo.getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterLoadedEvent("rewarded", adUnitId, placement, getDuration(mRequestTimestamp), null, mNetworkName, null, 0, 0L, null, 0.0d, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, mNetworkName, null, 0, 0L, null, 0.0d);
            }

        }
    };

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {

            // Falls back to "unknown" when the ad has already been cleared before the revenue
            // event arrives.
            String networkName = rewardedAd != null ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : "unknown";


            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "rewarded", networkName, adValue, mShowPlacement, mTag, mTag);
        }
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();

            // destroyAd or a failed second show may already have cleared the ad.
            ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
            String networkName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();


            AdEventUtil.trackAdAdapterClickEvent("rewarded", adUnitId, placement, null, networkName, null, 0, null, 0.0d, mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, networkName, null, 0, null, 0.0d);
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
            String networkName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();

            // The close duration is measured from mShowingTimestamp, not from the request.
            AdEventUtil.trackAdAdapterCloseEvent("rewarded", adUnitId, placement, null, networkName, null, 0, 0L, null, 0.0d, getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(adUnitId, mShowPlacement, null, networkName, null, 0, 0L, null, 0.0d, getDuration(mShowingTimestamp));
            }
            // Set the ad reference null so you don't show the ad a second time.
            rewardedAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.

            ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
            String networkName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();

            AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, placement, null, networkName, null, 0, null, adError.getMessage(), getDuration(mRequestTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, adError.getMessage(), mShowPlacement, null, networkName, null, 0, null, getDuration(mRequestTimestamp));
            }
            // A failed ad is not shown again; isReady is false until the next load.
            rewardedAd = null;
            // A reload resets layers in loadAdInternal, so it restarts from the first ad unit
            // using the last requested placement.
            if (mReload) {
                mIsReloadingInDisplayFailed = true;
                loadAdInternal(placement, true);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.

            ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
            String networkName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();

            // Impressions are reported under the request placement, while the listener below gets
            // mShowPlacement.
            AdEventUtil.trackAdAdapterImpressionEvent("rewarded", adUnitId, placement, null, networkName, null, 0, 0L, null, 0.0d, mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, networkName, null, 0, 0L, null, 0.0d);
            }
        }
    };

    private void loadRewardedAd() {
        // The whole request runs on the UI thread, including the index increment, so each call
        // advances layers by exactly one.
        mActivity.runOnUiThread(() -> {
            AdRequest request = new AdRequest.Builder().build();
            layers++;
            // True only when this request uses the last id. For example, with three ids it is true
            // at layers 2, and it stays false for an empty list.
            isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;

            adUnitId = mAdUnitIds.get(layers);
            AdLogger.logDebug("Request AdmobRewardedAdHelper frequency " + layers + ", id = " + adUnitId);
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", getPlacementName(), placement, layers, mTag);

            // The result arrives in loadCallback, which either stores the ad or continues the
            // waterfall.
            RewardedAd.load(mActivity, adUnitId, request, loadCallback);
        });
    }
}
