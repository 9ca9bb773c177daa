/*
 * Shows an AppLovin MAX banner that works through a list of ad unit ids one layer at a time, and
 * keeps a native ad and a Pangle banner loaded as backups to fill the container while MAX is not
 * ready. loadAdInternal resets state, starts the first layer and starts both backup loads at the
 * same time. Each MAX failure moves on to the next id; on the last id an APS bid may be fetched
 * first and attached before the MAX load. showAd puts either the MAX view or the higher-priced
 * backup into the caller's container and remembers that container and placement, so later load
 * callbacks can swap between them. The flags adReady, adVisible, backupShowing and currentSource
 * are shared between the show path and the load callbacks.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.core.PubMaticBridge;
import com.adsdk.core.AdTask;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdUtils;
import com.adsdk.core.PangleBannerAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.nativead.AdmobNativeAdHelper;
import com.adsdk.android.ads.nativead.MaxNativeAdHelper;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.prilaren.core.R;

import java.util.Map;

public class MaxBannerAdHelper extends OxBannerAdHelper {
    private static final String TAG = "MaxBannerAdHelper";

    /**
     * MAX view for the current layer. It is replaced on each layer and set to null by destroyAd,
     * so callers check it for null first.
     */
    public MaxAdView adView;
    /**
     * Set by onAdLoaded and cleared at each loadAdInternal and on each load failure. isReady
     * returns it, and showAd uses it to choose between MAX and a backup.
     */
    public volatile boolean adReady;
    /**
     * Cleared at each loadAdInternal and set by the first onAdLoaded after it.
     */
    public volatile boolean loadedOnce;
    /**
     * Kept so that views created later stay paused: loadMaxAdView and showAd both read it.
     */
    public boolean autoRefresh = true;

    /**
     * 原生和 Pangle 兜底广告
     */
    public OxNativeAdHelper nativeAdHelper;
    /**
     * Pangle backup helper. loadPangleBackup replaces it unless the current one holds a valid ad.
     */
    public PangleBannerAdHelper pangleBannerHelper;
    /**
     * Native unit id last read from remote config. It picks the AdMob or MAX native helper and is
     * reported in show-failure events.
     */
    public String nativeAdUnitId;
    /**
     * Container from the last showAd that passed the null checks. Listener callbacks reuse it to
     * show or swap ads later, so it is null before the first such show.
     */
    public ViewGroup adContainer;
    /**
     * Placement from the last showAd, also reused by callbacks and by revenue, click, display and
     * close reports.
     */
    public String showPlacement;
    /**
     * True while a backup, not the MAX view, was last placed in the container. It always changes
     * together with currentSource.
     */
    public boolean backupShowing = false;


    /**
     * Set when showAd puts the MAX view in the container and cleared by hidAd. It gates automatic
     * backup display in onAdLoadFailed and tryShowBackupAfterLoad.
     */
    public boolean adVisible = false;

    /**
     * 当前兜底广告类型
     */
    public enum AdSourceType {
        NONE,    // 无兜底广告
        NATIVE,  // 原生兜底广告
        PANGLE   // Pangle兜底广告
    }

    /**
     * Which backup is on screen; it is NONE whenever backupShowing is false.
     */
    public AdSourceType currentSource = AdSourceType.NONE;


    //================ ApsAd

    public long apsRequestTime;

    public MaxBannerAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    @Override
    public void destroyAd() {
        // The MAX view is destroyed and dropped first, so an APS callback that arrives later finds
        // adView null and skips loadMaxAdView. Both backups are released next, then the base class
        // cleans up.
        if (adView != null) {
            adView.destroy();
        }
        adView = null;

        // 释放所有兜底广告资源
        releaseBackupAds();

        super.destroyAd();
    }

    @Override
    public void hidAd() {
        // With no MAX view this returns before anything else, so a backup already in the container
        // stays visible.
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        adVisible = false;
        // pauseAutoRefresh leaves autoRefresh unchanged, so the next showAd restarts refresh if it
        // was on.
        pauseAutoRefresh();

        // 隐藏所有兜底广告
        if (nativeAdHelper != null) {
            nativeAdHelper.hidAd();
        }

        if (pangleBannerHelper != null) {
            pangleBannerHelper.hideAd();
        }

        // 重置所有兜底广告
        backupShowing = false;
        // The backup helpers are hidden but not destroyed, so a ready backup can be shown again by
        // the next showAd.
        currentSource = AdSourceType.NONE;

    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    // ==================== Internal Helper ====================

    /**
     * 释放所有兜底广告资源（destroyAd 时用）
     */
    public final void releaseBackupAds() {
        // Both helpers are destroyed and nulled whichever one is showing. The next
        // loadNativeBackup or loadPangleBackup then builds new ones.
        if (nativeAdHelper != null) {
            nativeAdHelper.destroyAd();
            nativeAdHelper = null;
        }
        if (pangleBannerHelper != null) {
            pangleBannerHelper.destroy();
            pangleBannerHelper = null;
        }
        backupShowing = false;
        currentSource = AdSourceType.NONE;
    }

    /**
     * 销毁正在显示的兜底广告并重置状态（backupShowing + currentSource），不释放 adView
     * 用于 onAdLoaded 恢复
     */
    public final void resetBackupState() {
        // Returns early when no backup is showing. Only the backup on screen is destroyed; the
        // other helper and any ad it holds are kept for a later fallback.
        if (!backupShowing) return;

        // 只重置已显示的兜底广告
        switch (currentSource) {
            case NATIVE:
                if (nativeAdHelper != null) {
                    nativeAdHelper.destroyAd();
                    nativeAdHelper = null;
                }
                break;
            case PANGLE:
                if (pangleBannerHelper != null) {
                    pangleBannerHelper.destroy();
                    pangleBannerHelper = null;
                }
                break;
            case NONE:
            default:
                // 无兜底广告显示，无需处理
                break;
        }

        backupShowing = false;
        currentSource = AdSourceType.NONE;
    }

    /**
     * 重新加载兜底广告
     */
    public final void reloadSource(AdSourceType source) {
        // Used after switching back to MAX so that the backup just used up is requested again for
        // the next fallback. NONE does nothing.
        switch (source) {
            case NATIVE:
                loadNativeBackup();
                break;
            case PANGLE:
                loadPangleBackup();
                break;
            case NONE:
            default:
                // 无兜底广告类型，不处理
                break;
        }
    }

    /**
     * 加载原生兜底广告
     */
    public final void loadNativeBackup() {
        // Returns early while a ready native ad is held, so repeated calls from loadAdInternal and
        // reloadSource do not throw it away.
        if (nativeAdHelper != null && nativeAdHelper.isReady()) return;

        // The id is read fresh on every call. An empty id returns before any helper is touched, so
        // no native backup loads.
        nativeAdUnitId = OxRemoteConfigHelper.getNative2BannerId();
        AdLogger.logDebugTagged(TAG, "Request Native2BannerId : " + nativeAdUnitId);
        if (TextUtils.isEmpty(nativeAdUnitId)) {
            return;
        }
        // A helper still loading or failed is destroyed before it is replaced.
        if (nativeAdHelper != null) {
            nativeAdHelper.destroyAd();
        }
        // Unit ids containing "ca-app-pub" get the AdMob native helper; all others get the MAX
        // native helper.
        if (nativeAdUnitId.contains("ca-app-pub")) {
            nativeAdHelper = new AdmobNativeAdHelper(mActivity, nativeAdUnitId);
        } else {
            nativeAdHelper = new MaxNativeAdHelper(mActivity, nativeAdUnitId);
        }

        // The binder maps icon, headline, body and action onto the native banner layout, so the
        // backup fits the space the banner uses.
        ViewBinder viewBinder = new ViewBinder.Builder()
                .setLayoutId(R.layout.layout_native_banner_ad)
                .setIconId(R.id.ad_icon)
                .setTitleId(R.id.ad_headline)
                .setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action)
                .build();

        nativeAdHelper.setViewBinder(viewBinder);
        nativeAdHelper.setAdListener(nativeAdListener);
        nativeAdHelper.loadAd();
    }

    /**
     * One listener is shared by every native helper this class creates. A load only leads to
     * display through tryShowBackupAfterLoad, which checks its own conditions.
     */
    public final NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            tryShowBackupAfterLoad();
        }
    };

    /**
     * 加载 Pangle 兜底广告
     */
    public final void loadPangleBackup() {
        // Same reuse rule as the native backup: a helper holding a valid ad is kept and nothing is
        // requested.
        if (pangleBannerHelper != null && pangleBannerHelper.isValid()) return;

        // The Pangle id is looked up per placement name. An empty id leaves any existing helper in
        // place.
        final String pangleID = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLogger.logDebugTagged(TAG, "pangleID ，" + pangleID);
        if (!TextUtils.isEmpty(pangleID)) {
            // A helper still loading or failed is destroyed before it is replaced.
            if (pangleBannerHelper != null) {
                pangleBannerHelper.destroy();
            }
            // The helper is given the shared internal listener and tag, the same ones the MAX
            // events use.
            pangleBannerHelper = new PangleBannerAdHelper(pangleID, mActivity, placement, mInternalAdListener, mTag);
            AdLogger.logDebug("PangleBanner loadAdInternal : " + pangleID);
            // On success this tries to show the backup. On failure it only logs, and the failed
            // helper stays until the next loadPangleBackup destroys it.
            pangleBannerHelper.setTaskListener(new AdTask.AdTaskListener() {
                @Override
                public void onAdLoaded(AdTask ad) {
                    AdLogger.logDebug("PangleBanner onAdLoaded : " + pangleID);
                    tryShowBackupAfterLoad();
                }

                @Override
                public void onAdLoadFailed(AdTask ad, String error) {
                    AdLogger.logDebug("PangleBanner onAdLoadFailed : " + error);
                }
            });
        }
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        // The layer index is reset to -1 so that the increment in loadNextLayer starts at index 0.
        // The backups are requested alongside MAX, not only after MAX fails.
        super.loadAdInternal(placement, isReload);
        adReady = false;
        loadedOnce = false;
        this.placement = placement;
        layers = -1;
        AdLogger.logDebugTagged(TAG, "Request MaxBannerAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextLayer();

        // 加载兜底广告
        loadNativeBackup();
        loadPangleBackup();
    }

    private void loadNextLayer() {
        // Advances to the next id; the list must be non-empty and the index below its size.
        // isAllFailed marks the last id: with 3 ids, layers 0 and 1 give false and layer 2 gives
        // true.
        layers++;
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);

        AdLogger.logDebugTagged(TAG, "Request MaxBannerAdHelper frequency " + layers + " ,id = " + adUnitId);

        setSegment();

        // The previous layer's view is destroyed below, once the new one is set up.
        MaxAdView previous = adView;
        // The new view is built and configured before the previous one is destroyed.
        // applyExtraParameters replays the stored extras, because setExtraParametersForMax only
        // reaches the view that existed when it was called.
        adView = new MaxAdView(adUnitId);
        applyExtraParameters(adView);
        adView.setListener(maxAdListener);
        // Revenue is reported with showPlacement, the placement of the last show, not the load
        // placement.
        adView.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad, showPlacement, mTag, mTag, null, 0);
        });
        // The adaptive banner height in dp is converted to pixels. The view fills the parent's
        // width at that height.
        final int height = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        final int heightPx = AppLovinSdkUtils.dpToPx(mActivity, height);
        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
        if (previous != null) {
            previous.destroy();
            AdUtils.takePlace(previous, adView);
        }
        adView.setExtraParameter("adaptive_banner", String.valueOf(mAdaptive));
        // Set custom placement.
        if (placement != null && !TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }

        PubMaticBridge.getInstance().invokeBannerTest(adView, OxAdSdkManager.getInstance().isDebugEnabled());

        boolean enableApsAd = OxApsAdManager.getInstance().shouldLoadApsBanner(OxAdSdkManager.getInstance().getContext());

        // An APS bid is requested only on the last id and only when APS is enabled; apsCallback
        // then starts the MAX load. With 3 ids, layers 0 and 1 load MAX at once, while layer 2
        // waits for APS.
        if (enableApsAd && !mAdUnitIds.isEmpty() && (layers == mAdUnitIds.size() - 1)) { // for aps

            apsRequestTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("banner", adUnitId, placement, mTag);
            OxApsAdManager.getInstance().loadApsBannerAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            loadMaxAdView();
        }
    }

    public final void loadMaxAdView() {
        // With refresh switched off, each new view is paused before loading so that it does not
        // start refreshing on its own.
        if (!autoRefresh) {
            pauseAutoRefresh();
        }
        // The adapter request is tracked before the load so that the event comes before any load
        // callback.
        trackAdAdapterRequest("banner");
        adView.loadAd();
    }

    @Override
    public void startAutoRefresh() {
        // The flag is recorded even when there is no view, so that showAd starts refresh on
        // whichever view exists later.
        autoRefresh = true;
        if (null != adView) {
            adView.startAutoRefresh();
        }
    }

    @Override
    public void stopAutoRefresh() {
        // Keeping the flag false makes loadMaxAdView and showAd keep later views paused as well.
        autoRefresh = false;
        pauseAutoRefresh();
    }

    private void pauseAutoRefresh() {
        // Unlike stopAutoRefresh, this leaves autoRefresh as it is; hidAd uses it for a temporary
        // pause.
        if (null != adView) {
            // Allow pause auto refresh immediately
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    @Override
    public void showAd(ViewGroup container) {
        // Delegates with a null placement.
        showAd(container, null);
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        // When AdRestrictor.shouldShowAd returns true, the show is reported as restricted and
        // returns before the container or placement is recorded.
        if (AdRestrictor.getInstance().shouldShowAd("banner")) {
            AdLogger.logDebugTagged(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (adView == null || container == null) {
            clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
            return;
        }

        // Saved before the memory check, so callbacks can use this container even if this call
        // stops there.
        this.adContainer = container;
        this.showPlacement = placement;

        // The client show is reported once per call, with "Ad Not Ready" as the reason when MAX
        // has not loaded, even if a backup is shown below.
        clientInvokingShowAd(placement, isReady() ? null : "Ad Not Ready");

        // Over the memory limit, the call returns before refresh starts and before anything is
        // placed in the container.
        if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
            AdEventUtil.trackAdMemoryLimitedEvent("banner", adUnitId, placement, mTag);
            return;
        }

        // Refresh starts even when a backup ends up shown, so MAX keeps trying and onAdLoaded can
        // swap it back in.
        if (autoRefresh) {
            adView.startAutoRefresh();
        }

        // 广告未就绪时，始终尝试兜底广告（无论是否已有兜底在显示）
        if (!isReady() && showBackupAd(container, placement)) {
            // When a backup is shown, adVisible is left as it was and the MAX view is not added.
            return;
        }

        // 兜底也不可用，正常显示 MAX 广告
        adVisible = true;

        adView.setVisibility(View.VISIBLE);

        // 移除Parent，防止AdView引起IllegalStateException issues
        ViewParent adViewParent = adView.getParent();
        if (adViewParent instanceof ViewGroup) {
            ((ViewGroup) adViewParent).removeView(adView);
        }

        // Clearing the container also removes a backup view shown earlier, so the MAX view
        // replaces it.
        container.removeAllViews();
        container.addView(adView);

        // The base showAd runs only on the MAX path, not when a backup was shown.
        super.showAd(container, placement);
    }


    //================ AdListener

    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onFailure(Object adError) {
            // Both outcomes still load MAX; the APS result or error is attached as a local extra
            // first. If the helper was destroyed in the meantime, adView is null and nothing
            // loads.
            AdEventUtil.trackApsLoadFinishEvent("banner", adUnitId, placement, null, getDuration(apsRequestTime), "Failed", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", adError);
                loadMaxAdView();
            }
        }

        @Override
        public void onSuccess(Object adResponse) {
            AdEventUtil.trackApsLoadFinishEvent("banner", adUnitId, placement, null, getDuration(apsRequestTime), "Success", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", adResponse);
                loadMaxAdView();
            }
        }
    };

    public final MaxAdViewAdListener maxAdListener = new MaxAdViewAdListener() {

        @Override
        public void onAdLoaded(MaxAd ad) {
            // From here isReady is true, so later showAd calls display MAX instead of a backup.
            adReady = true;

            if (!loadedOnce) {
                loadedOnce = true;
            }

            // A missing waterfall gives a null name and -1 for the response count and latency in
            // the reports below.
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            AdLogger.logDebugTagged(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);

            int networkResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterLoadedEvent("banner", adUnitId, placement,
                    getDuration(mRequestTimestamp), ad.getSize().toString(),
                    ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp),
                        ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }

            // MAX loaded 后，如果兜底广告正在显示，切换回 MAX
            if (backupShowing) {
                // currentSource is saved because resetBackupState clears it. For example, with
                // native showing: the native helper is destroyed, MAX goes into the saved
                // container, then loadNativeBackup builds a new native helper.
                AdSourceType previousSource = currentSource;
                resetBackupState();
                showAd(adContainer, showPlacement);
                reloadSource(previousSource);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLogger.logDebug("MaxBanner onAdLoadFailed error : " + error);
            // isReady becomes false, so a showAd from here on prefers a backup.
            adReady = false;

            // Banner has failed to load
            AdEventUtil.trackAdAdapterLoadFailedEvent("banner", adUnitId, placement,
                    error.getMessage(), getDuration(mRequestTimestamp), mTag);

            if (mInternalAdListener != null) {
                // The error code is passed on as a string.
                mInternalAdListener.onAdLoadFailed(adUnitId, ("" + error.getCode()), error.getMessage(), placement, getDuration(mRequestTimestamp));
            }

            // The next id is tried only while ids remain. With 3 ids, a failure on layer 2 stops
            // the chain. The new layer's view replaces adView before the backup check below.
            if (layers < mAdUnitIds.size() - 1) {
                loadNextLayer();
            }

            // Only when the MAX view was put on screen is a backup shown in its saved container;
            // otherwise nothing changes on screen.
            if (adVisible && !showBackupAd(adContainer, showPlacement)) {
                AdLogger.logDebugTagged(TAG, "No backup ad available to show.");
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {

            // The event uses the load placement, and the listener gets showPlacement.
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int networkResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;

            AdEventUtil.trackAdAdapterClickEvent("banner", adUnitId, placement,
                    ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, showPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {

            // A display failure is only tracked; no listener call or fallback follows.
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int networkResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;

            AdEventUtil.trackAdAdapterShowFailedEvent("banner", adUnitId, placement,
                    ad.getSize().toString(), ad.getNetworkName(), waterfallName, networkResponses,
                    ad.getCreativeId(), error.getMessage(), getDuration(mShowingTimestamp), mTag, mTag);

        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            // Impressions are reported both as an event and to the internal listener, with the
            // same waterfall fallbacks of null and -1.
            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
            int networkResponses = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterImpressionEvent("banner", adUnitId, placement,
                    ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                    networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, showPlacement, ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // A close reports how long the ad was on screen, measured from mShowingTimestamp.
            MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
            String waterfallName = adWaterfallInfo != null ? adWaterfallInfo.getName() : null;
            int networkResponses = adWaterfallInfo != null ? adWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = adWaterfallInfo != null ? adWaterfallInfo.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterCloseEvent("banner", adUnitId, placement,
                    ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                    networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(adUnitId, showPlacement, ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, networkResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdExpanded(MaxAd maxAd) {
            // Expand and collapse are passed straight to the internal listener, if one is set.
            if (mInternalAdListener != null) {
                mInternalAdListener.onExpanded();
            }
        }

        @Override
        public void onAdCollapsed(MaxAd maxAd) {
            if (mInternalAdListener != null) {
                mInternalAdListener.onCollapsed();
            }
        }
    };

    /**
     * 尝试显示兜底广告（按价格选择原生或 Pangle，价格相同时优先原生）
     *
     * @return true 如果成功显示了兜底广告
     */
    public final boolean showBackupAd(ViewGroup container, String placement) {
        // Native counts as available when ready, Pangle when valid. If neither is available the
        // method returns false at once.
        boolean nativeAvailable = nativeAdHelper != null && nativeAdHelper.isReady();
        boolean pangleAvailable = pangleBannerHelper != null && pangleBannerHelper.isValid();

        if (!nativeAvailable && !pangleAvailable) {
            return false;
        }

        // An unavailable source gets the price -1, so any available source wins the comparison
        // below.
        double nativePrice = nativeAvailable ? nativeAdHelper.getHighestPrice() : -1;
        double panglePrice = pangleAvailable ? pangleBannerHelper.getRevenue() : -1;

        // Native wins when Pangle is unavailable or when nativePrice >= panglePrice, so a tie
        // goes to native. Native 0.5 vs Pangle 0.5 shows native, and Pangle 0.6 shows Pangle. An
        // unavailable source is given the price -1.
        if (nativeAvailable && (!pangleAvailable || nativePrice >= panglePrice)) {
            // If native wins but the container is null, nothing is shown and the method returns
            // false; Pangle is not tried instead.
            if (container != null && nativeAdHelper != null) {
                backupShowing = true;
                currentSource = AdSourceType.NATIVE;
                nativeAdHelper.showAd(container, placement);
                AdLogger.logDebugTagged(TAG, "Showing Native backup ad, price=" + nativePrice);
                // call show listener
                if (mInternalAdListener != null) {
                    // The listener is told of a display with empty ad details, since there is no
                    // MAX ad to describe.
                    mInternalAdListener.onAdDisplayed(adUnitId, showPlacement, null, null, null, 0, 0, null, 0);
                } else {
                    AdEventUtil.trackAdShowFailedEvent("native", nativeAdUnitId, placement,
                            "", "", "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
                }
                return true;
            }
        } else {
            // The Pangle branch also needs a non-null container; without one the method falls
            // through and returns false.
            if (pangleAvailable && container != null && pangleBannerHelper != null) {
                backupShowing = true;
                currentSource = AdSourceType.PANGLE;
                pangleBannerHelper.showAd(container, placement);
                AdLogger.logDebugTagged(TAG, "Showing Pangle backup ad, price=" + panglePrice);
                // The Pangle helper reports its display through the same listener.
                if (mInternalAdListener == null) {
                    AdEventUtil.trackAdShowFailedEvent("native", pangleBannerHelper.getAdUnitId(), placement,
                            "", "", "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
                }
                return true;
            }
        }

        return false;
    }

    public final void tryShowBackupAfterLoad() {
        // Runs when a backup finishes loading. It shows the backup only if MAX was put on screen,
        // is still not ready and no backup is showing yet. For example, MAX fails while visible
        // with no backup ready, then a native ad loads and fills the container.
        if (adVisible && !isReady() && !backupShowing) {
            if (showBackupAd(adContainer, showPlacement)) {
                AdLogger.logDebugTagged(TAG, "Backup ad auto-shown after load success.");
            }
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if(adView != null) {
            adView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    public void applyExtraParameters(MaxAdView adView) {
        // Called on each new layer's view before its listener is set. Stored entries are applied
        // in the map's iteration order.
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                adView.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }
}
