/*
 * Loads one AppLovin MAX native ad and shows it as a full-screen interstitial, reporting each
 * stage to a task listener, a load callback and AdEventUtil events. setTaskListener builds the
 * loader, starts the load and arms a timeout; the native ad listener then reports success or
 * failure and cancels that timeout. show reports the display and hands this adapter to
 * OxNativeInterstitialActivity through a static pending slot before starting it. renderAdView
 * later turns the held ad into a view, and reportClose reports the close. destroy releases the ad
 * and loader and clears maxAd, so close reporting must come first.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.prilaren.core.R;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AppLovin 原生插屏广告适配器。
 *
 * - 通过 MaxNativeAdLoader 加载原生广告，加载超时由 {@link OxRemoteConfigHelper#getTimeoutMill()} 控制。
 * - 加载、点击、展示和关闭结果回调给调度层，并通过 AdEvent 上报。
 * - 展示时启动 OxNativeInterstitialActivity，并提供渲染好的原生广告 View。
 */
public class NativeInterstitialAdapter extends AdLoadCallback {
    public final Activity activity;
    public final String loadPlacement;
    public final HashMap maxExtraParameters;
    public final BaseLoadCallback callback;
    public final ViewBinder viewBinder;
    public final Handler timeoutHandler = new Handler();

    /**
     * Created anew on each setTaskListener call and nulled by destroy; renderAdView and setExtra
     * check it for null.
     */
    public MaxNativeAdLoader nativeAdLoader;
    /**
     * The ad held for rendering; replaced on each successful load and nulled by destroy, so
     * isValid and renderAdView follow it.
     */
    public MaxAd loadedAd;
    public View adView;
    /**
     * Receives load success, failure and timeout from this adapter; it is null until
     * setTaskListener runs, and every use checks for that.
     */
    public AdTask.AdTaskListener loadListener;

    /**
     * Stamped just before loadAd; elapsedSince measures load latency and display-failure time from
     * it.
     */
    public long loadStartMillis;
    public long lastShowMillis;

    public String showPlacement;

    /**
     * adUnitId, frequency, loadStartTime, adFormat, mediationTag and requestTimestamp are
     * inherited fields; layers is stored as frequency. nativeStyle must be non-null, because
     * equals is called on it even though getLayoutId accepts null.
     */
    public NativeInterstitialAdapter(String adUnitId, Activity activity,
                                     String placement, int layers, HashMap extraParameters,
                                     BaseLoadCallback callback, long requestTimeStamp, String placementName, String nativeStyle) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.loadPlacement = placement;
        this.frequency = layers;
        this.maxExtraParameters = extraParameters;
        this.callback = callback;
        this.loadStartTime = requestTimeStamp;
        this.adFormat = "interstitial";
        this.mediationTag = placementName;
        int layoutId = getLayoutId(nativeStyle);
        // Only style "5" binds an advertiser text view; every other style uses the same ids
        // without it.
        if (nativeStyle.equals("5")) {
            viewBinder = new ViewBinder.Builder()
                    .setLayoutId(layoutId)
                    .setMediaId(R.id.flMedia)
                    .setIconId(R.id.ivIcon)
                    .setTitleId(R.id.tvTitle)
                    .setBodyId(R.id.tvDesc)
                    .setActionId(R.id.btnCreative)
                    .setOptionViewId(R.id.rlLogo)
                    .setAdvertiserId(R.id.tvAdvertiser)
                    .build();
        } else {
            viewBinder = new ViewBinder.Builder()
                    .setLayoutId(layoutId)
                    .setMediaId(R.id.flMedia)
                    .setIconId(R.id.ivIcon)
                    .setTitleId(R.id.tvTitle)
                    .setBodyId(R.id.tvDesc)
                    .setActionId(R.id.btnCreative)
                    .setOptionViewId(R.id.rlLogo)
                    .build();
        }
    }

    /**
     * Keys are style strings; a style missing from this map falls back to the default layout in
     * getLayoutId.
     */
    public static final Map layoutIdsByType = new HashMap() {{
        put("2", R.layout.layout_native_interstitial_applovin2);
        put("3", R.layout.layout_native_interstitial_applovin3);
        put("4", R.layout.layout_native_interstitial_applovin4);
        put("5", R.layout.layout_native_interstitial_applovin5);
    }};


    /**
     * Empty, null or unknown styles resolve to the base layout. For example "3" gives
     * layout_native_interstitial_applovin3, while "7" or "" gives
     * layout_native_interstitial_applovin.
     */
    public final int getLayoutId(String nativeStyleVariant) {
        if (TextUtils.isEmpty(nativeStyleVariant)) {
            return R.layout.layout_native_interstitial_applovin;
        }
        Integer layoutId = (Integer) layoutIdsByType.get(nativeStyleVariant);
        return layoutId != null ? layoutId : R.layout.layout_native_interstitial_applovin;
    }


    /**
     * A configured timeout of zero or less disables the timeout entirely, so only the loader's own
     * callbacks can end the load.
     */
    private void startFloorTimeout() {
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // 从发起加载起计时，超时后按加载失败回调调度层。
        timeoutHandler.removeCallbacksAndMessages(null);
        // On timeout the reason carries the layer number; with frequency 3 it is
        // "3_Floor_Timeout".
        timeoutHandler.postDelayed(() -> {
            AdLogger.logDebugTagged("OxNativeInterstitialAd", "Request onAdLoadFailed Adapter request timeout");
            if (loadListener != null) {
                loadListener.onAdLoadFailed(NativeInterstitialAdapter.this, frequency + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * Any failure, from an invalid activity or from an exception while starting the activity, goes
     * to callback.onAdDisplayFailed with showPlacement and the time since the load started.
     */
    public final void showWithActivity(Activity targetActivity) {
        try {
            if (!isActivityValid(targetActivity)) {
                AdLogger.logDebugTagged("OxNativeInterstitialAd", "showWithActivity skipped: activity is invalid");
                if (callback != null) {
                    callback.onAdDisplayFailed(adUnitId, "activity is invalid", showPlacement, null, null, null, -1, null, elapsedSince(loadStartMillis));
                }
                return;
            }

            Intent appIntent = new Intent(targetActivity, OxNativeInterstitialActivity.class);
            // NEW_TASK with SINGLE_TOP starts the interstitial in a new task, and reuses it
            // instead of stacking a second copy when it is already on top.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The pending ad is set before the activity starts so that
            // OxNativeInterstitialActivity can pick up this adapter when it is created.
            OxNativeInterstitialActivity.setPendingAd(this);

            safeStartActivity(targetActivity, appIntent);
        } catch (Throwable e) {
            AdLogger.logDebugTagged("OxNativeInterstitialAd", e.getMessage());
            if (callback != null) {
                callback.onAdDisplayFailed(adUnitId, e.getMessage(), showPlacement, null, null, null, -1, null, elapsedSince(loadStartMillis));
            }
        }
    }

    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);

            AdLogger.logDebugTagged("OxNativeInterstitialAd", "Request onNativeAdLoaded " + adUnitId);
            // maxAd, creativeId, networkName and revenue are inherited fields; maxAd feeds
            // reportLoadDuration and reportClose.
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            revenue = ad.getRevenue();
            // A previous ad from an earlier load is destroyed before being replaced, so only one
            // loaded ad is held at a time.
            if (nativeAdLoader != null && loadedAd != null) {
                nativeAdLoader.destroy(loadedAd);
            }
            loadedAd = ad;
            // Cancels the pending timeout so the task listener does not also get a timeout failure
            // after this success.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (loadListener != null) {
                loadListener.onAdLoaded(NativeInterstitialAdapter.this);
            }

            AdLogger.logDebugTagged("OxNativeInterstitialAd", "Request onAdLoaded");

            // Without waterfall info these stay at -1 and null in the tracked event.
            String waterfallName = null;
            int responseCount = -1;
            long latencyMillis = -1L;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }

            AdLogger.logDebugTagged("OxNativeInterstitialAd", "Request onAdLoaded, waterfallName == "+waterfallName);
            if (waterfallInfo != null) {
                responseCount = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }

            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, loadPlacement,
                    elapsedSince(loadStartMillis), null, networkName, waterfallName, responseCount,
                    latencyMillis, creativeId, ad.getRevenue(), loadStartTime);
            // The helper reports the load through loadListener above; reportLoadDuration() re-reports it.
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);
            AdLogger.logDebugTagged("OxNativeInterstitialAd", "Request onAdLoadFailed " + error.getMessage() + adUnitId);
            // Cancels the timeout so only one failure is reported for this load.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (loadListener != null) {
                loadListener.onAdLoadFailed(NativeInterstitialAdapter.this, error.getMessage());
            }

            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, loadPlacement, error.getMessage(),
                    elapsedSince(loadStartMillis), loadStartTime);
            // The helper reports the failure once every task has ended, through loadListener above.
        }

        @Override
        public void onNativeAdClicked(MaxAd ad) {
            super.onNativeAdClicked(ad);
            // The click is reported from the clicked ad itself, not loadedAd; without waterfall
            // info the name is null and the count is -1.
            String waterfallName = null;
            int responseCount = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }
            if (waterfallInfo != null) {
                responseCount = waterfallInfo.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, loadPlacement, null,
                    ad.getNetworkName(), waterfallName, responseCount, ad.getCreativeId(), ad.getRevenue(), loadStartTime, requestTimestamp);
            if (callback != null) {
                callback.onAdClicked(adUnitId, showPlacement, null,
                        ad.getNetworkName(), waterfallName, responseCount, ad.getCreativeId(), ad.getRevenue());
            }
        }
    };

    @Override
    public boolean isValid() {
        if (loadedAd != null) {
            return true;
        }
        return false;
    }

    @Override
    public void setTaskListener(AdTask.AdTaskListener listener) {
        // The request is tracked before the loader exists, so it is counted even if loading
        // throws.
        AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, loadPlacement, frequency, loadStartTime);

        // The listener, extra parameters, ad listener and placement are all set before loadAd so
        // that no load callback can run without them.
        this.loadListener = listener;
        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(nativeAdListener);
        // Impression revenue is logged with the placement that show last stored; before any show
        // it is null.
        nativeAdLoader.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad, showPlacement, loadStartTime, requestTimestamp, null, 0.0F);
        });
        if (!TextUtils.isEmpty(loadPlacement)) {
            nativeAdLoader.setPlacement(loadPlacement);
        }
        // The start time is taken right before loading so that elapsedSince covers only the
        // network load.
        loadStartMillis = System.currentTimeMillis();
        AdLogger.logDebug("Request MaxInterstitialAdHelper " + adUnitId + ", Layers" + frequency);
        prepare(activity);
        nativeAdLoader.loadAd();
        // The timeout is armed after loadAd, and startFloorTimeout first clears any timeout still
        // pending from an earlier load.
        startFloorTimeout();
    }

    @Override
    public void show(String showPlacement) {
        // Stored before showing, because the show-failure and close callbacks report this
        // showPlacement.
        this.showPlacement = showPlacement;

        // Reports only when an ad is held and the activity can show it; showWithActivity reports
        // the failure otherwise. It then always goes on to showWithActivity with the
        // constructor's activity.
        if (callback != null && this.loadedAd != null && isActivityValid(activity)) {
            String waterfallName = null;
            int responseCount = -1;
            long latencyMillis = -1L;
            MaxAdWaterfallInfo waterfallInfo = this.loadedAd.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }
            if (waterfallInfo != null) {
                responseCount = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            callback.onAdDisplayed(adUnitId,
                    this.showPlacement, null,
                    this.loadedAd.getNetworkName(), waterfallName, responseCount, latencyMillis,
                    this.loadedAd.getCreativeId(), this.loadedAd.getRevenue());
        }
        showWithActivity(activity);
    }

    @Override
    public void reportLoadDuration() {
        if (callback != null && maxAd != null) {
            String waterfallName = null;
            int responseCount = -1;
            long latencyMillis = -1L;
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }
            if (waterfallInfo != null) {
                responseCount = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            callback.onAdLoaded(adUnitId, loadPlacement, elapsedSince(loadStartMillis),
                    null, maxAd.getNetworkName(), waterfallName, responseCount, latencyMillis,
                    maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }

    @Override
    public void destroy() {
        // Destroying the ad can throw; that is only logged, so the loader is still destroyed and
        // the state still cleared.
        if (nativeAdLoader != null && loadedAd != null) {
            try {
                nativeAdLoader.destroy(loadedAd);
            } catch (Exception e) {
                AdLogger.logDebugTagged("OxNativeInterstitialAd", e.getMessage());
            }
        }
        if (nativeAdLoader != null) nativeAdLoader.destroy();
        nativeAdLoader = null;
        loadedAd = null;
        adView = null;
        // Removing the timeout here stops a destroyed adapter from later reporting a timeout
        // failure.
        timeoutHandler.removeCallbacksAndMessages(null);
        // maxAd is cleared here, so reportClose() must run before destroy() to report network,
        // creative and revenue; afterwards it falls back to empty strings and zeros and skips
        // callback.onAdClosed.
        maxAd = null;
    }

    /**
     * Returns milliseconds since the given time; with loadStartMillis 1000 and now 4500 it gives
     * 3500. A start time of 0, as before any load, gives the full epoch time.
     */
    public long elapsedSince(long timeMillis) {
        return System.currentTimeMillis() - timeMillis;
    }

    public View getAdView() {
        return adView;
    }

    public void applyExtraParameters(MaxNativeAdLoader maxAdLoader) {
        // maxExtraParameters must be non-null. Every key and value must be a String, or the casts
        // below throw ClassCastException.
        if (maxExtraParameters.isEmpty()) {
            return;
        }
        // Raw iteration; each entry is cast, as the comment above requires.
        Iterator iterator = maxExtraParameters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            maxAdLoader.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
        }
    }

    @Override
    public void setExtra(String key, String value) {
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        maxExtraParameters.put(key, value);
    }

    /**
     * Returns null when the activity is unusable, when no ad or loader is held, or when MAX fails
     * to render. Only on success is the view stored for getAdView.
     */
    public View renderAdView(Activity targetActivity) {
        if (!isActivityValid(targetActivity)) {
            AdLogger.logDebugTagged("OxNativeInterstitialAd", "createAndRenderNativeAdView skipped: activity is invalid");
            return null;
        }
        if (loadedAd == null || nativeAdLoader == null) {
            AdLogger.logDebugTagged("OxNativeInterstitialAd", "createAndRenderNativeAdView skipped: native ad is not ready");
            return null;
        }

        MaxNativeAdView nativeAdView = createNativeAdView(targetActivity);
        boolean rendered = nativeAdLoader.render(nativeAdView, loadedAd);
        AdLogger.logDebugTagged("OxNativeInterstitialAd", "render native ad result: " + rendered);
        if (!rendered) {
            return null;
        }

        // Fills the width and wraps the height so that the layout decides how tall the ad is.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nativeAdView.setLayoutParams(layoutParams);
        adView = nativeAdView;
        return nativeAdView;
    }

    /**
     * The close event is always tracked; without maxAd it carries empty strings and zeros. The
     * elapsed time runs from lastShowMillis.
     */
    public void reportClose() {
        if (maxAd != null) {
            String waterfallName = null;

            int responseCount = -1;

            long latencyMillis = -1L;

            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }

            if (waterfallInfo != null) {
                responseCount = waterfallInfo.getNetworkResponses().size();
            }

            if (waterfallInfo != null) {
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, loadPlacement,
                    null, maxAd.getNetworkName(), waterfallName, responseCount, latencyMillis,
                    maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(lastShowMillis), loadStartTime, requestTimestamp);
        } else {
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, loadPlacement,
                    null, "", "", 0, 0L,
                    "", 0.0, elapsedSince(lastShowMillis), loadStartTime, requestTimestamp);
        }

        // Unlike the tracked event, the callback fires only while maxAd is still held.
        if (callback != null && maxAd != null) {
            String waterfallName = null;

            int responseCount = -1;

            long latencyMillis = -1L;

            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }

            if (waterfallInfo != null) {
                responseCount = waterfallInfo.getNetworkResponses().size();
            }

            if (waterfallInfo != null) {
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            callback.onAdClosed(adUnitId, showPlacement, null,
                    maxAd.getNetworkName(), waterfallName, responseCount, latencyMillis,
                    maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(lastShowMillis));
        }
    }

    /**
     * Converts this adapter's ViewBinder ids into a MAX binder; a new view is inflated for each
     * call.
     */
    public final MaxNativeAdView createNativeAdView(Context context) {
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                .setTitleTextViewId(viewBinder.getTitleId())
                .setBodyTextViewId(viewBinder.getBodyId())
                .setIconImageViewId(viewBinder.getIconId())
                .setMediaContentViewGroupId(viewBinder.getMediaId())
                .setCallToActionButtonId(viewBinder.getActionId())
                .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
                .build();
        return new MaxNativeAdView(binder, context);
    }

    /**
     * A null, finishing or destroyed activity cannot host or launch the interstitial, so show and
     * render both stop on any of these.
     */
    public final boolean isActivityValid(Activity targetActivity) {
        if (targetActivity == null) {
            return false;
        }
        if (targetActivity.isFinishing()) {
            return false;
        }
        if (targetActivity.isDestroyed()) {
            return false;
        }
        return true;
    }

    // SafeDK 包装的 startActivity，intent 为空时不启动。
    public static void safeStartActivity(Activity targetActivity, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        targetActivity.startActivity(intent);
    }

}
