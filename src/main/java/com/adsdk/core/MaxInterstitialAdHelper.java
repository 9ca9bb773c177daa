/*
 * Loads and shows interstitial ads from three sources: its own cachedAds list of loaded tasks, a
 * CachedInterstitialHelper (pangleHelper) and a MaxAlternateInterstitialAdHelper
 * (alternateHelper). The last two are created lazily on first load. updateRemoteConfig, which also
 * runs from the constructor, rebuilds mAdUnitIds from remote config. It removes disabled ids and
 * prepends added and native-to-inter ids, or, in explore mode, replaces the list with the explored
 * ids followed by a floor id. loadAdInternal turns the ids not yet cached into AdUnitEntry
 * candidates, runs them through an AdLoadRunner, and collects the successes into cachedAds. In
 * explore mode, a loaded floor ad triggers loading of the explored ids. isReady prunes expired
 * ads, and showAd then chooses a source by strategy and price and records the choice through
 * trackShowReason.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaxInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Holds the ad removed from cachedAds by the last main-path showAd. destroyAd destroys it,
     * notifyShowFailed reads it, and the show-tracking helpers read it.
     */
    public AdLoadCallback currentAd;
    /**
     * Loaded ads waiting to be shown. Index 0 is the entry whose revenue is compared and the one
     * shown. Iteration runs over a copy-on-write snapshot, so loops in isReady or
     * setExtraParametersForMax do not throw when load callbacks add or remove entries during the
     * loop.
     */
    public final CopyOnWriteArrayList<AdLoadCallback> cachedAds = new CopyOnWriteArrayList<>();
    /**
     * Both sub-helpers stay null until loadPangleAd or loadAlternateAd creates them. destroyAd
     * sets them back to null, so the next load builds fresh ones.
     */
    public CachedInterstitialHelper pangleHelper;
    public MaxAlternateInterstitialAdHelper alternateHelper;
    /**
     * Revenue of the most recently loaded floor ad in explore mode; it starts at 0.0.
     * createAdTasks passes it as the bid price to new tasks and to reused ones.
     */
    public double lastRevenue = 0.0;
    /**
     * Both values are set only by loadNativeToInterConfig. Ids listed in nativeToInterIds are
     * prepended to the id list and are built as native candidates that use nativeStyle.
     */
    public volatile String nativeToInterIds;
    public volatile String nativeStyle;

    /**
     * updateRemoteConfig runs during construction, so the ad unit list is already filtered and
     * extended before the first load.
     */
    public MaxInterstitialAdHelper(Activity activity, String placementName) {
        super(activity, placementName);
        updateRemoteConfig();
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (!cachedAds.isEmpty()) {
            for (AdLoadCallback ad : cachedAds) {
                ad.setExtra(key, value);
            }
        }

        if (pangleHelper != null) {
            pangleHelper.setExtraParametersForMax(key, value);
        }
        if (alternateHelper != null) {
            alternateHelper.setExtraParametersForMax(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void setAdListener(InterstitialAdListener adListener) {
        super.setAdListener(adListener);
        if (pangleHelper != null) {
            pangleHelper.setAdListener(adListener);
        }
        if (alternateHelper != null) {
            alternateHelper.setAdListener(adListener);
        }
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Works on a copy because removeDisabledIds still reads the last element of the unfiltered
        // mAdUnitIds to protect that id.
        List<String> enabledAdUnitIds = new ArrayList<>(mAdUnitIds);
        removeDisabledIds(enabledAdUnitIds);

        // Must run before prependConfigIds at the end, which reads the nativeToInterIds field it
        // sets.
        loadNativeToInterConfig();

        String value = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
        if (!TextUtils.isEmpty(value)) {
            // The last enabled id acts as the floor for explore mode
            String floorId = enabledAdUnitIds.get(enabledAdUnitIds.size() - 1);
            // If addConfig returns false, the previous mFloorID and mExploredIDs are left
            // unchanged. Because the floor id comes from the last enabled id, an empty enabled
            // list makes the lookup above throw IndexOutOfBoundsException.
            if (DynamicConfigManager.getInstance().addConfig(floorId, value)) {
                DynamicConfigManager.getInstance().logStatus();
                mFloorID = floorId;
                mExploredIDs.clear();
                mExploredIDs.addAll(DynamicConfigManager.getInstance().getItemIds(mFloorID));
            }
        } else {
            // Without an explore config, the explored ids and the floor id are both cleared.
            mExploredIDs.clear();
            mFloorID = "";
        }
        // addAdToCache compares this model with "New" to decide whether same-id ads replace each
        // other in explore mode.
        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel + ", ExploredInterID : " + mExploredIDs + ", Native2InterIds : " + nativeToInterIds);

        String pangleValue = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "pangleID ，" + pangleValue);
        if (!TextUtils.isEmpty(pangleValue)) {
            mPangleID = pangleValue;
        }

        String alternateValue = OxRemoteConfigHelper.getAlternateID(getPlacementName());
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "alternateValue ，" + alternateValue);
        if (!TextUtils.isEmpty(alternateValue)) {
            // Expects "placement:ids". For example, "p1:a,b" gives mAlternatePlacement "p1" and
            // mAlternateIDs "a,b". Any other number of colons leaves the previous values in place.
            String[] split = alternateValue.split(":");
            if (split.length == 2) {
                mAlternateIDs = split[1];
                mAlternatePlacement = split[0];
            }
        }

        // The prepended list is used only when explore mode is off; the explore branch ignores it.
        prependConfigIds(enabledAdUnitIds, nativeToInterIds);

        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + enabledAdUnitIds);
        // The list is refilled in place. In explore mode the floor id goes last, which matters
        // because createAdTasks and removeDisabledIds treat the last id specially.
        mAdUnitIds.clear();
        if (isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);

            // Tasks that already exist get the new explored list and a delay from
            // DynamicConfigManager's ratio. Ids without a task receive the same values when
            // createAdTasks constructs them.
            for (String id : mExploredIDs) {
                AdTask task = mAdMap.get(id);
                if (task != null) {
                    task.setExtraParameters(mExploredIDs);
                    task.setDelay(DynamicConfigManager.getInstance().getRatio(mFloorID, id));
                }
            }

            AdTask task = mAdMap.get(mFloorID);
            if (task != null) {
                task.setExtraParameters(mExploredIDs);
                task.setDelay(DynamicConfigManager.getInstance().getRatio(mFloorID, task.getAdUnitId()));
            }

        } else {
            mAdUnitIds.addAll(enabledAdUnitIds);
        }
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "loadAdInternal cacheAds size is " + cachedAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        isAllFailed = false;

        loadAdTasks(getLoadCandidates());

        loadPangleAd(placement);
    }

    @Override
    public void callAdLoadSuccess() {
        if (!cachedAds.isEmpty()) {
            cachedAds.get(0).reportLoadDuration();
            return;
        }
        OxInterstitialAdHelper helper = pickBestReadyHelper();
        if (helper instanceof CachedInterstitialHelper) {
            helper.callAdLoadSuccess();
        } else if (helper instanceof MaxAlternateInterstitialAdHelper) {
            helper.callAdLoadSuccess();
        }
    }

    @Override
    public void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        if (pangleHelper != null) {
            pangleHelper.destroyAd();
            pangleHelper = null;
        }
        if (alternateHelper != null) {
            alternateHelper.destroyAd();
            alternateHelper = null;
        }
        // Only this helper's own work (posted with it as the token) leaves the shared main handler.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        List<AdTask> cachedList = AdCacheManager.getInstance().getAds("interstitial", getPlacementName());
        if (cachedList != null && !cachedList.isEmpty()) {
            for (AdTask task : cachedList) {
                if (task instanceof AdLoadCallback) {
                    addAdToCache((AdLoadCallback) task);
                }
            }
        }

        if (cachedAds.isEmpty()) {
            return hasReadyHelper();
        }

        // Drop expired ads from the cache and report them
        boolean isValid = false;
        // Collecting the expired ads first and removing them in one call sends a single event with
        // both counts. For example, 3 cached with 1 expired reports 2 remaining and 1 removed.
        List<AdLoadCallback> toRemove = new ArrayList<>();
        List<String> toRemoveAdIds = new ArrayList<>();
        for (AdLoadCallback ad : cachedAds) {
            if (ad.isValid()) {
                isValid = true;
            } else {
                toRemoveAdIds.add(ad.getAdUnitId());
                ad.destroy();
                toRemove.add(ad);
            }
        }
        if (!toRemove.isEmpty()) {
            cachedAds.removeAll(toRemove);
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", toRemoveAdIds.toString(), placement, mTag, cachedAds.size(), toRemove.size());
        }

        return isValid || hasReadyHelper();
    }

    @Override
    public void showAd(String placement) {
        if (AdRestrictor.getInstance().shouldShowAd("interstitial")) {
            AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (!isReady()) {
            notifyShowFailed(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        // This failure path reports only through notifyShowFailed and tracks a memory-limit event.
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
            notifyShowFailed(placement, "Memory limit reached");
            return;
        }

        // For example, if the first cached ad pays 0.8 and alternateHelper 1.2, pickFallbackHelper
        // returns alternateHelper. If the price strategy is active and pangleHelper bids 1.5,
        // pangleHelper is shown instead.
        boolean pangleReady = pangleHelper != null && pangleHelper.isReady();
        OxInterstitialAdHelper maxHelper = pickFallbackHelper();

        if (shouldShowPangle(maxHelper, pangleReady)) {
            trackShowReason(placement, "pangle");
            pangleHelper.showAd(placement);
            return;
        }

        if (maxHelper instanceof MaxAlternateInterstitialAdHelper) {
            trackShowReason(placement, "max_alternate");
            maxHelper.showAd(placement);
            return;
        }

        // pickFallbackHelper returns this only when cachedAds is non-empty, so remove(0) below has
        // an element. The ad's ids are copied into the helper's fields before super.showAd, so the
        // parent's reporting sees them. trackShowReason runs after currentAd is set so it can
        // describe that ad.
        if (maxHelper == this) {
            AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            currentAd = cachedAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setRequestTimestamp(mTag);
            super.showAd(placement);
            trackShowReason(placement, "max_main");
            AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
            return;
        }

        if (pangleReady) {
            trackShowReason(placement, "pangle");
            pangleHelper.showAd(placement);
        } else {
            // Nothing can be shown, so the unit id is cleared and the client is told "ad is null".
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void showAd() {
        // Shows with a null placement.
        showAd(null);
    }

    @Override
    public void loadAlternateAd(String placement) {
        if (isOpenAlternate() && mActivity != null) {
            if (alternateHelper == null) {
                alternateHelper = new MaxAlternateInterstitialAdHelper(mActivity, mAlternateIDs);
                alternateHelper.setAdListener(mAdListener);
                alternateHelper.setListener(new MaxAlternateInterstitialAdHelper.AlternateInterstitialListener() {
                    @Override
                    public void onAdLoaded(AdLoadCallback ad) {
                        // Forwards the alternate load to the internal listener with mLoadPlacement
                        // and the time since mRequestTimestamp. There is no waterfall here, so it
                        // sends an empty name, -1 responses and 0 latency. Load failures are only
                        // logged.
                        if (mInternalAdListener != null) {
                            mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), "", -1, 0, ad.getCreativeId(), ad.getRevenue());
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String adId, String message) {
                        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "alternate load finished with error: " + message);
                    }
                });
            }
            if (!alternateHelper.isReady() && !alternateHelper.isLoading()) {
                alternateHelper.loadAd(placement);
            }
        }
    }

    public final void loadPangleAd(String placement) {
        // Follows the same lazy-create and guarded-load pattern as loadAlternateAd. It uses
        // mPangleID, which is read only when the helper is created.
        if (isOpenPangleBidding() && mActivity != null) {
            if (pangleHelper == null) {
                pangleHelper = new CachedInterstitialHelper(mActivity, mPangleID);
                pangleHelper.setAdListener(mAdListener);
                pangleHelper.setListener(new CachedInterstitialHelper.InterstitialListener() {
                    @Override
                    public void onAdLoaded(AdLoadCallback ad) {
                        if (mInternalAdListener != null) {
                            mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), "", -1, 0, ad.getCreativeId(), ad.getRevenue());
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String adId, String message) {
                        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "pangle load finished with error: " + message);
                    }
                });
            }
            if (!pangleHelper.isReady() && !pangleHelper.isLoading()) {
                pangleHelper.loadAd(placement);
            }
        }
    }

    private void loadNativeToInterConfig() {
        // A missing or malformed value keeps the earlier nativeToInterIds and nativeStyle.
        String cfg = OxRemoteConfigHelper.getNative2InterIds();
        if (!TextUtils.isEmpty(cfg)) {
            // The expected format is "interIds:nativeStyle", where the first part may be a
            // comma-separated list. Anything without exactly one colon is ignored.
            String[] split = cfg.split(":");
            if (split.length == 2) {
                nativeToInterIds = split[0];
                nativeStyle = split[1];
            }
        }
    }

    private List<AdUnitEntry> getLoadCandidates() {
        // For example, mAdUnitIds [E1,E2,F] with E1 cached gives [E2,F]. With explore mode on and
        // F still uncached, only [F] is requested. If the floor is already cached, the remaining
        // explored ids are requested directly.
        List<String> enabledIds = new ArrayList<>(mAdUnitIds);
        removeCachedIdsFrom(enabledIds);
        // In explore mode only the floor id is requested first
        if (isOpenExplored() && enabledIds.contains(mFloorID)) {
            enabledIds.clear();
            enabledIds.add(mFloorID);
        }
        return buildCandidates(enabledIds, nativeToInterIds);
    }

    private void removeCachedIdsFrom(List<String> enabledAdUnitIds) {
        if (!cachedAds.isEmpty()) {
            for (AdTask task : cachedAds) {
                enabledAdUnitIds.remove(task.getAdUnitId());
            }
        }
    }

    public final List<AdUnitEntry> buildCandidates(List<String> ids, String nativeIdsConfig) {
        // The type comes from a substring test on the whole config string, so an id counts as
        // native if it appears anywhere in that string. A null or empty config makes every
        // candidate interstitial. An empty ids list gives an empty result.
        List<AdUnitEntry> candidates = new ArrayList<>();
        if (!ids.isEmpty()) {
            for (String unitId : ids) {
                String type = (!TextUtils.isEmpty(nativeIdsConfig) && nativeIdsConfig.contains(unitId)) ? "native" : "interstitial";
                candidates.add(new AdUnitEntry(unitId, type));
            }
        }
        return candidates;
    }

    private void loadAdTasks(List<AdUnitEntry> ids) {
        // An empty list returns without reaching any callback, so no load failure is reported.
        if (ids.isEmpty()) {
            AdLogger.logDebug("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.logDebug("loadAdInternal ids " + ids.size());
        // Explore mode runs every candidate at once. Otherwise the remote config decides how many
        // run in parallel, given the candidate count.
        int parallelTasks = isOpenExplored() ? ids.size() : OxRemoteConfigHelper.getParallelTasks(ids.size());
        AdLoadRunner loadRunner = new AdLoadRunner(parallelTasks);

        List<AdLoadRunner.LoadTask> loadTasks = new ArrayList<>();
        createAdTasks(ids, loadTasks);

        loadRunner.load(loadTasks, new AdLoadRunner.LoadCallback() {
            @Override
            public void onLoaded(AdTask task) {
                AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "Task " + task + "success，Stop all task " + task.getFrequency());
                if (task instanceof AdLoadCallback) {
                    addAdToCache((AdLoadCallback) task);
                }

                if (mInternalAdListener != null) {
                    if (task.getMaxAd() != null) {
                        MaxAdWaterfallInfo waterfall = task.getMaxAd().getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        AdLogger.logDebug("Request " + MaxInterstitialAdHelper.class.getSimpleName() + " onAdLoaded, waterfallName == " + waterfallName);
                        int networkResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        mInternalAdListener.onAdLoaded(task.getAdUnitId(), placement, getDuration(mRequestTimestamp), null, task.getNetworkName(), waterfallName, networkResponses, latency, task.getCreativeId(), task.getRevenue());
                    } else {
                        mInternalAdListener.onAdLoaded(task.getAdUnitId(), placement, getDuration(mRequestTimestamp), null, task.getNetworkName(), "", -1, 0, task.getCreativeId(), task.getRevenue());
                    }
                }

                // Once the floor ad is loaded, request the explored ids that are not cached yet
                if (isOpenExplored() && mFloorID.equals(task.getAdUnitId())) {
                    // Stored before the explored tasks are built, so createAdTasks gives them the
                    // floor's revenue as their bid price.
                    lastRevenue = task.getRevenue();
                    List<String> enabledExploredIDs = new ArrayList<>(mExploredIDs);
                    removeCachedIdsFrom(enabledExploredIDs);
                    if (!enabledExploredIDs.isEmpty()) {
                        // A null native config makes every explored id an interstitial candidate.
                        // Each such call starts its own AdLoadRunner.
                        loadAdTasks(buildCandidates(enabledExploredIDs, null));
                    }
                }
            }

            @Override
            public void onTerminalFailure(AdTask task, String error) {
                AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "Task " + task.getFrequency() + " error " + error + " Failed，Load next task");
                // Only a floor failure in explore mode marks the round as failed here; other
                // terminal failures are only logged.
                if (isOpenExplored() && mFloorID.equals(task.getAdUnitId())) {
                    isAllFailed = true;
                }
            }

            @Override
            public void onFailed(AdTask task, String error) {
                AdLogger.logDebug("onAllTasksFinished");
                // Outside explore mode, and for explored ids, the round counts as failed only when
                // nothing is cached. For the floor in explore mode, the value set by
                // onTerminalFailure stands. A null task is reported with an empty id.
                if (!isOpenExplored() || mExploredIDs.contains(task.getAdUnitId())) {
                    isAllFailed = cachedAds.isEmpty();
                }
                if (mInternalAdListener != null) {
                    if (isAllFailed) {
                        mInternalAdListener.onAdLoadFailed(task == null ? "" : task.getAdUnitId(), error, error, placement, getDuration(mRequestTimestamp));
                    }
                }
                AdLogger.logDebug("isAllFailed : " + isAllFailed);
            }
        });
    }

    public final void prependConfigIds(List<String> enabledAdUnitIds, String nativeToInterIds) {
        // Iterating backwards with add(0) keeps the configured order at the front, and ids already
        // present are skipped, not moved. For example, [B,C] with added ids "X,Y" and native ids
        // "N" becomes [N,X,Y,B,C].
        String addInterIds = OxRemoteConfigHelper.getAddInterIds();
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "OxRemoteConfigHelper AddInterIds : " + addInterIds);
        if (!TextUtils.isEmpty(addInterIds)) {
            String[] ids = addInterIds.split(",");
            for (int i = ids.length - 1; i >= 0; i--) {
                if (!enabledAdUnitIds.contains(ids[i])) {
                    enabledAdUnitIds.add(0, ids[i]);
                }
            }
        }

        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "OxRemoteConfigHelper Native2InterIds : " + nativeToInterIds);
        if (!TextUtils.isEmpty(nativeToInterIds)) {
            String[] ids = nativeToInterIds.split(",");
            for (int i = ids.length - 1; i >= 0; i--) {
                if (!enabledAdUnitIds.contains(ids[i])) {
                    enabledAdUnitIds.add(0, ids[i]);
                }
            }
        }
    }

    public final void removeDisabledIds(List<String> enabledAdUnitIds) {
        // For example, mAdUnitIds [A,B,C] with disable config "A,,C" removes A, skips the empty
        // entry and keeps C because it is last, giving [B,C]. A non-empty id while mAdUnitIds is
        // empty makes get(-1) throw.
        String disableInterIds = OxRemoteConfigHelper.getDisableInterIds();
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "OxRemoteConfigHelper DisableInterIds : " + disableInterIds);
        if (TextUtils.isEmpty(disableInterIds)) {
            return;
        }

        // The last configured ad unit id is never disabled
        for (String id : disableInterIds.split(",")) {
            if (!TextUtils.isEmpty(id) && !mAdUnitIds.get(mAdUnitIds.size() - 1).equals(id)) {
                enabledAdUnitIds.remove(id);
            }
        }
    }

    private void createAdTasks(List<AdUnitEntry> ids, List<AdLoadRunner.LoadTask> loadTasks) {
        // Each id reuses its mAdMap task when one exists. The frequency index is the id's position
        // in this candidate list when the task was created, and a task's class is fixed at
        // creation. The boolean passed to NetworkInterstitialAdTask is true only for the last id
        // of mAdUnitIds. Reused tasks get a fresh load start time and the current lastRevenue.
        for (int index = 0; index < ids.size(); index++) {
            AdUnitEntry entry = ids.get(index);
            String adUnitId = entry.getAdUnitId();
            AdTask ad = mAdMap.get(adUnitId);
            if (ad == null) {
                AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "Add Task MaxInterstitialAdHelper frequency " + index + ", id = " + adUnitId);
                ad = entry.getType().equals("interstitial")
                        ? new NetworkInterstitialAdTask(adUnitId, mActivity, placement, index, mMaxExtraParameterMap, mInternalAdListener, !mAdUnitIds.isEmpty() && adUnitId.equals(mAdUnitIds.get(mAdUnitIds.size() - 1)), mTag, mExploredIDs, DynamicConfigManager.getInstance().getRatio(mFloorID, adUnitId), lastRevenue, getPlacementName())
                        : new NativeInterstitialAdapter(adUnitId, mActivity, placement, index, mMaxExtraParameterMap, mInternalAdListener, mTag, getPlacementName(), nativeStyle);
                mAdMap.put(adUnitId, ad);
                loadTasks.add(new AdLoadRunner.LoadTask(ad));
            } else {
                ad.setLoadStartTime(mTag);
                ad.setBidPrice(lastRevenue);
                loadTasks.add(new AdLoadRunner.LoadTask(ad));
            }
        }
    }

    private void addAdToCache(AdLoadCallback ad) {
        AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getFrequency() + ", Revenue == " + ad.getRevenue());
        // With explore mode and the "New" model, an ad whose unit id is already cached takes that
        // slot, and a replacement event is tracked before resorting. Every other case goes through
        // addAd2Cache.
        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            // Replace a cached ad with the same ad unit id instead of adding a duplicate
            for (int i = 0; i < cachedAds.size(); i++) {
                AdLoadCallback cachedAd = cachedAds.get(i);
                if (ad.getAdUnitId().equals(cachedAd.getAdUnitId())) {
                    cachedAds.set(i, ad);
                    AdEventUtil.trackReplaceAdEvent("interstitial", cachedAd.getAdUnitId(), ad.getAdUnitId(), cachedAd.getRevenue(), ad.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                    AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "Replaced ad in explore mode: " + ad.getAdUnitId());
                    sortCacheAds(cachedAds);
                    return;
                }
            }
            addAd2Cache(ad, cachedAds);
        } else {
            addAd2Cache(ad, cachedAds);
        }
    }

    public final boolean hasReadyHelper() {
        return (pangleHelper != null && pangleHelper.isReady())
                || (alternateHelper != null && alternateHelper.isReady());
    }

    // Returns this when the cached max ad should be shown, the alternate helper when it pays more, or null
    public final OxInterstitialAdHelper pickFallbackHelper() {
        // A strict greater-than comparison decides it. For example, a first cached ad paying 0.5
        // against alternateHelper at 0.7 returns alternateHelper; at equal prices this wins.
        boolean maxReady = !cachedAds.isEmpty();
        boolean alternateReady = alternateHelper != null && alternateHelper.isReady();
        if (!maxReady && !alternateReady) return null;
        if (maxReady && alternateReady) {
            return alternateHelper.getHighestPrice() > cachedAds.get(0).getRevenue()
                    ? alternateHelper : this;
        }
        return maxReady ? this : alternateHelper;
    }

    public final OxInterstitialAdHelper pickBestReadyHelper() {
        // Used by callAdLoadSuccess. At equal prices pangleHelper wins; null means neither
        // sub-helper is ready.
        boolean pangleReady = pangleHelper != null && pangleHelper.isReady();
        boolean alternateReady = alternateHelper != null && alternateHelper.isReady();
        if (!pangleReady && !alternateReady) return null;
        if (pangleReady && alternateReady) {
            return alternateHelper.getHighestPrice() > pangleHelper.getHighestPrice()
                    ? alternateHelper : pangleHelper;
        }
        return alternateReady ? alternateHelper : pangleHelper;
    }

    public final boolean shouldShowPangle(OxInterstitialAdHelper maxHelper, boolean pangleReady) {
        // pangleHelper wins when it is the only source ready or the strategy is STRATEGY_PANGLE.
        // Under STRATEGY_PRICE it wins only with a strictly higher price, so 1.0 against 1.0 keeps
        // the other source. Any other strategy returns false.
        if (!pangleReady) {
            return false;
        }
        if (maxHelper == null) {
            AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "no max ad ready, show pangle");
            return true;
        }
        AdStrategy strategy = AdStrategy.parse(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        if (AdStrategy.STRATEGY_PANGLE == strategy) {
            AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "show strategy is pangle, show pangle first");
            return true;
        }
        if (AdStrategy.STRATEGY_PRICE == strategy) {
            double pangleHighestPrice = pangleHelper != null ? pangleHelper.getHighestPrice() : 0.0;
            double helperRevenue = getHelperRevenue(maxHelper);
            AdLogger.logDebugTagged(MaxInterstitialAdHelper.class.getSimpleName(), "show strategy = " + strategy.getValue()
                    + ", pangleHighestPrice = " + pangleHighestPrice
                    + ", maxRevenue = " + helperRevenue);
            if (pangleHighestPrice > helperRevenue) {
                return true;
            }
        }
        return false;
    }

    public final double getHelperRevenue(OxInterstitialAdHelper helper) {
        // Returns 0.0 for null, or for a helper that is neither this nor the alternate helper, or
        // when there is no cached ad.
        if (helper instanceof MaxAlternateInterstitialAdHelper && alternateHelper != null) {
            return alternateHelper.getHighestPrice();
        }
        if (helper == this && !cachedAds.isEmpty()) {
            return cachedAds.get(0).getRevenue();
        }
        return 0.0;
    }

    private void notifyShowFailed(String placement, String errorMessage) {
        // Describes currentAd, the ad from the previous show, not the attempt that failed. Without
        // it, or without its MaxAd, the network, waterfall and creative fields are null and
        // responses are -1.
        if (mInternalAdListener == null) {
            return;
        }
        if (currentAd == null || currentAd.getMaxAd() == null) {
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
            return;
        }
        MaxAd ad = currentAd.getMaxAd();
        MaxAdWaterfallInfo waterfall = ad != null ? ad.getWaterfall() : null;
        String waterfallName = ad != null ? (waterfall != null ? waterfall.getName() : null) : "";
        int networkResponses = ad != null ? (waterfall != null ? waterfall.getNetworkResponses().size() : -1) : 0;
        String networkName = ad != null ? ad.getNetworkName() : "";
        String creativeId = ad != null ? ad.getCreativeId() : "";
        mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, placement, null, networkName, waterfallName, networkResponses, creativeId, getDuration(mRequestTimestamp));
    }

    public final void trackShowReason(String placement, String source) {
        // Called after the source is chosen but before pangleHelper or alternateHelper shows, so
        // their ready state is captured as it was before the show.
        AdStrategy strategy = AdStrategy.parse(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        AdEventUtil.trackAdShowingReasonEvent("interstitial",
                resolveAdUnitId(source),
                placement,
                strategy.getValue(),
                getShowReason(strategy, source),
                describeSource(source),
                describeReadyAds(),
                describePriceCandidates(strategy, source),
                mTag);
    }

    public final String resolveAdUnitId(String source) {
        // Falls back to the helper's adUnitId field when the source is unknown or the chosen
        // source has no id.
        if ("max_main".equals(source) && currentAd != null) {
            return currentAd.getAdUnitId();
        }
        if ("max_alternate".equals(source) && alternateHelper != null && !TextUtils.isEmpty(alternateHelper.getReadyAdUnitId())) {
            return alternateHelper.getReadyAdUnitId();
        }
        if ("pangle".equals(source) && pangleHelper != null && !TextUtils.isEmpty(pangleHelper.getCachedAdUnitId())) {
            return pangleHelper.getCachedAdUnitId();
        }
        return adUnitId;
    }

    public final String getShowReason(AdStrategy strategy, String source) {
        // Checks run in order, so sole readiness beats strategy. For example, source "max_main"
        // with pangleHelper not ready gives "max_only_ready", and price strategy with source
        // "pangle" and a ready max source gives "price_priority_pangle_win".
        boolean pangleReady = pangleHelper != null && pangleHelper.isReady();
        boolean maxReady = !cachedAds.isEmpty() || (alternateHelper != null && alternateHelper.isReady());
        if ("pangle".equals(source) && !maxReady) {
            return "pangle_only_ready";
        }
        if (!"pangle".equals(source) && !pangleReady) {
            return "max_only_ready";
        }
        if (AdStrategy.STRATEGY_PANGLE == strategy && "pangle".equals(source)) {
            return "pangle_priority";
        }
        if (AdStrategy.STRATEGY_PRICE == strategy) {
            return "pangle".equals(source) ? "price_priority_pangle_win" : "price_priority_max_win";
        }
        return "max_priority";
    }

    public final String describePriceCandidates(AdStrategy strategy, String source) {
        // Outside price mode this returns "[]". Otherwise it lists the ready sources that were not
        // chosen, each with its price.
        if (AdStrategy.STRATEGY_PRICE != strategy) {
            return "[]";
        }
        List<String> candidates = new ArrayList<>();
        if (!"max_main".equals(source) && !cachedAds.isEmpty()) {
            AdLoadCallback ad = cachedAds.get(0);
            candidates.add(formatAdDescription("max_main", ad.getAdUnitId(), ad.getNetworkName(), ad.getRevenue()));
        }
        if (!"max_alternate".equals(source) && alternateHelper != null && alternateHelper.isReady()) {
            candidates.add(formatAdDescription("max_alternate", alternateHelper.getReadyAdUnitId(), alternateHelper.getReadyNetworkName(), alternateHelper.getHighestPrice()));
        }
        if (!"pangle".equals(source) && pangleHelper != null && pangleHelper.isReady()) {
            candidates.add(formatAdDescription("pangle", pangleHelper.getCachedAdUnitId(), pangleHelper.getCachedNetworkName(), pangleHelper.getHighestPrice()));
        }
        return candidates.toString();
    }

    public final String describeSource(String source) {
        // Returns the raw source string when the matching ad or helper is missing.
        if ("max_main".equals(source) && currentAd != null) {
            return formatAdDescription("max_main", currentAd.getAdUnitId(), currentAd.getNetworkName(), currentAd.getRevenue());
        }
        if ("max_alternate".equals(source) && alternateHelper != null) {
            return formatAdDescription("max_alternate", alternateHelper.getReadyAdUnitId(), alternateHelper.getReadyNetworkName(), alternateHelper.getHighestPrice());
        }
        if ("pangle".equals(source) && pangleHelper != null) {
            return formatAdDescription("pangle", pangleHelper.getCachedAdUnitId(), pangleHelper.getCachedNetworkName(), pangleHelper.getHighestPrice());
        }
        return source;
    }

    public final String describeReadyAds() {
        // Lists what is still ready after the choice. After a main-path show, the first entry is
        // the next cached ad.
        List<String> candidates = new ArrayList<>();
        if (!cachedAds.isEmpty()) {
            AdLoadCallback ad = cachedAds.get(0);
            candidates.add(formatAdDescription("max_main", ad.getAdUnitId(), ad.getNetworkName(), ad.getRevenue()));
        }
        if (alternateHelper != null && alternateHelper.isReady()) {
            candidates.add(formatAdDescription("max_alternate", alternateHelper.getReadyAdUnitId(), alternateHelper.getReadyNetworkName(), alternateHelper.getHighestPrice()));
        }
        if (pangleHelper != null && pangleHelper.isReady()) {
            candidates.add(formatAdDescription("pangle", pangleHelper.getCachedAdUnitId(), pangleHelper.getCachedNetworkName(), pangleHelper.getHighestPrice()));
        }
        return candidates.toString();
    }

    public final String formatAdDescription(String source, String adUnitId, String network, double revenue) {
        // For example, ("pangle", "u1", "netA", 0.5) gives "pangle{id=u1,network=netA,price=0.5}".
        return source + "{id=" + adUnitId + ",network=" + network + ",price=" + revenue + "}";
    }

}
