/*
 * Wraps an AppLovin MaxAppOpenAd. It loads one ad unit from mAdUnitIds, reports each lifecycle
 * callback both to AdEventUtil tracking and to the optional internal listener, and reloads after
 * load or display failures when mReload is set. loadAdInternal resets the layer index, and
 * loadAdUnit then builds a fresh MaxAppOpenAd for the next unit, copying the stored extra
 * parameters before loading. Load-failure retries are posted on the shared main handler with this
 * helper as the token, so destroyAd can cancel them. showAd checks restriction, readiness and the
 * memory limit before it hands off to the SDK.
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
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxOpenAdsHelper extends OxOpenAdsHelper {
  /**
   * Replaced on every loadAdUnit call and nulled by destroyAd, which makes isReady false and turns
   * reloadAd and the delayed show into no-ops.
   */
  public MaxAppOpenAd appOpenAd;
  /**
   * Last ad delivered to onAdLoaded, cleared on each new load and on destroy; notifyShowFailed
   * uses it to decide whether network and waterfall details can be reported.
   */
  public MaxAd loadedAd;

  public MaxOpenAdsHelper(Activity activity, String adUnitId) {
    super(activity, adUnitId);
  }

  @Override
  public void destroyAd() {
    if (appOpenAd != null) {
      appOpenAd.destroy();
    }
    // Nulled even when it was already null, so isReady stays false after destroy.
    appOpenAd = null;
    // Clears this helper's pending callbacks on the shared main handler, so a retry posted by
    // onAdLoadFailed cannot fire after destroy.
    HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
    loadedAd = null;
    super.destroyAd();
  }

  @Override
  public boolean isReady() {
    return appOpenAd != null && appOpenAd.isReady();
  }

  @Override
  public void loadAdInternal(String placement, boolean reload) {
    super.loadAdInternal(placement, reload);
    loadedAd = null;
    this.placement = placement;
    // Starts at -1 because loadAdUnit pre-increments it, so the first request reads index 0.
    layers = -1;
    AdLogger.logDebugTagged("MaxOpenAdsHelper", "Request MaxOpenAdsHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
    loadAdUnit();
  }

  private void loadAdUnit() {
    // Advances one layer per call; the call from loadAdInternal reads index 0.
    String adUnit = mAdUnitIds.get(++layers);
    this.adUnitId = adUnit;
    AdLogger.logDebugTagged("MaxOpenAdsHelper", "Request MaxOpenAdsHelper frequency " + layers + ", id = " + adUnit);
    appOpenAd = new MaxAppOpenAd(adUnit);
    applyExtraParameters(appOpenAd);
    appOpenAd.setListener(adListener);
    appOpenAd.setRevenueListener(ad -> {
      AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag, null, 0.0F);
    });
    // Set after applyExtraParameters, so it overrides any stored value for this key; retries
    // instead come from onAdLoadFailed.
    appOpenAd.setExtraParameter("disable_auto_retries", "true");

    // Marks the unit just chosen as the last one, e.g. with three ids only layers == 2 sets it
    // true.
    isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
    trackAdAdapterRequest("opneAds");
    setSegment();
    // The listeners and parameters are attached before loading, so every callback for this request
    // reaches adListener.
    appOpenAd.loadAd();
  }

  /**
   * Reuses the current instance, keeping its unit, listeners and parameters, and calls the base
   * loadAdInternal rather than this class's override, so layers and loadedAd are left untouched.
   * Does nothing after destroyAd.
   */
  public final void reloadAd(String placement) {
    if (appOpenAd != null) {
      appOpenAd.loadAd();
      super.loadAdInternal(placement, true);
    }
  }

  @Override
  public void setExtraParametersForMax(String key, String value) {
    if (appOpenAd != null) {
      appOpenAd.setExtraParameter(key, value);
    }
    // Stored as well as applied, so instances created by later loadAdUnit calls receive it through
    // applyExtraParameters.
    mMaxExtraParameterMap.put(key, value);
  }

  public void applyExtraParameters(MaxAppOpenAd appOpenAd) {
    if (!mMaxExtraParameterMap.isEmpty()) {
      for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
        appOpenAd.setExtraParameter(entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public void showAd() {
    showAd(null);
  }

  @Override
  public void showAd(String showPlacement) {
    // A true result counts as a restriction: only callShowRestrict runs, and no failure is
    // reported to the listener.
    if (AdRestrictor.getInstance().shouldShowAd("opneAds")) {
      AdLogger.logDebugTagged("MaxOpenAdsHelper", "show ad Restrict " + adUnitId);
      callShowRestrict();
      return;
    }
    // Reports to both the internal listener and clientInvokingShowAd, whereas the memory-limit
    // branch below notifies only the listener.
    if (!isReady()) {
      notifyShowFailed(showPlacement, "Ad Not Ready");
      clientInvokingShowAd(showPlacement, "Ad Not Ready");
      return;
    }
    if (OxRemoteConfigHelper.isMemoryLimitReached("opneAds")) {
      AdEventUtil.trackAdMemoryLimitedEvent("opneAds", adUnitId, showPlacement, mTag);
      notifyShowFailed(showPlacement, "Memory limit reached");
      return;
    }
    clientInvokingShowAd(showPlacement, null);
    super.showAd(showPlacement);
    // The ad itself is shown after a short delay.
    new Handler().postDelayed(() -> {
      // Re-checked because destroyAd may run during the 100 ms delay; this task has no token, so
      // destroyAd's removeCallbacksAndMessages does not cancel it.
      if (appOpenAd != null) {
        appOpenAd.showAd(showPlacement);
      }
    }, 100);
  }

  /**
   * With no loaded ad, the network, waterfall and creative fields go out as null and the response
   * count as -1; otherwise they are read from loadedAd.
   */
  private void notifyShowFailed(String showPlacement, String errorMessage) {
    if (mInternalAdListener != null) {
      if (loadedAd == null) {
        mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, showPlacement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        return;
      }
      MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, showPlacement, null, loadedAd.getNetworkName(), waterfallName, networkResponses, loadedAd.getCreativeId(), getDuration(mRequestTimestamp));
    }
  }

  public final MaxAdListener adListener = new MaxAdListener() {
    @Override
    public void onAdLoaded(MaxAd ad) {
      loadedAd = ad;
      // Resetting the counter makes the next load-failure backoff start again at 2 seconds.
      mRetryAttempt = 0;
      MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      AdLogger.logDebugTagged("MaxOpenAdsHelper", "Request onAdLoaded, waterfallName == " + waterfallName);
      int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
      AdEventUtil.trackAdAdapterLoadedEvent("opneAds", adUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag);
      if (mInternalAdListener != null) {
        mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
      }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
      AdEventUtil.trackAdAdapterLoadFailedEvent("opneAds", adUnitId, placement, error.getMessage(), getDuration(mRequestTimestamp), mTag);
      if (mInternalAdListener != null) {
        mInternalAdListener.onAdLoadFailed(adUnitId, error.getCode() + "", error.getMessage(), placement, getDuration(mRequestTimestamp));
      }
      if (mReload) {
        mIsReloadingInLoadFailed = true;
        mRetryAttempt++;
        // Exponential backoff, capped by the maximum retry attempt.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        // The deadline is measured on the uptimeMillis clock that postAtTime expects, and passing
        // this helper as the token is what lets destroyAd remove the pending retry.
        HandlerThreads.getInstance().getMainHandler().postAtTime(() -> reloadAd(placement), MaxOpenAdsHelper.this, SystemClock.uptimeMillis() + delayMillis);
      }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
      MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

      AdEventUtil.trackAdAdapterShowFailedEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), error.getMessage(), getDuration(mRequestTimestamp), mTag, mTag);
      if (mInternalAdListener != null) {
        // Unlike the other callbacks, this reports the ad's own unit id, together with the show
        // placement.
        mInternalAdListener.onAdDisplayFailed(ad.getAdUnitId(), error.getMessage(), mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), getDuration(mRequestTimestamp));
      }

      if (mReload) {
        mIsReloadingInDisplayFailed = true;
        // Reloads at once, with no backoff and without touching mRetryAttempt.
        reloadAd(placement);
      }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
      MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

      AdEventUtil.trackAdAdapterClickEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
      if (mInternalAdListener != null) {
        mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), ad.getRevenue());
      }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
      MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

      // The close duration is measured from mShowingTimestamp, not from the request time.
      AdEventUtil.trackAdAdapterCloseEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
      if (mInternalAdListener != null) {
        mInternalAdListener.onAdClosed(adUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
      }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
      MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

      AdEventUtil.trackAdAdapterImpressionEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
      if (mInternalAdListener != null) {
        mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
      }
    }
  };

}
