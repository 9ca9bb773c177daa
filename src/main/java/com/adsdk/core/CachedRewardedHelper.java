/*
 * Caches loaded Pangle rewarded ads and shows the head of the cache. The flow is the same as for
 * interstitials, with RewardedAdapter entries and onAdReady and onAdFailed callbacks. A load waits
 * for PangleInitializer, requests only units without a cached ad, and runs them through an
 * AdLoadRunner. Successes enter cachedAds via addAd2Cache. isReady destroys and drops expired
 * entries before show or any getter reads index 0, and destroyAd releases the ad last shown.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CachedRewardedHelper extends OxRewardedAdHelper {
    /**
     * Written by load callbacks while isReady and showAd iterate, so a CopyOnWriteArrayList is
     * used. Index 0 is served first.
     */
    public final CopyOnWriteArrayList<RewardedAdapter> cachedAds = new CopyOnWriteArrayList<>();

    public RewardedListener listener;

    /**
     * The ad last taken from the cache by showAd. destroyAd destroys it and clears this field.
     */
    public RewardedAdapter currentAd;

    /**
     * true from runner start until onFailed. A success alone does not reset it.
     */
    public boolean loading;

    public CachedRewardedHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        updateRemoteConfig();
    }

    /**
     * Empty override, so these parameters have no effect here.
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {

    }

    public void setListener(RewardedListener listener) {
        this.listener = listener;
    }

    private List<AdUnitEntry> buildRequestList() {
        // Copied so mAdUnitIds itself keeps every unit.
        List<String> requestAdUnitIds = new ArrayList<>(mAdUnitIds);
        removeCachedIds(requestAdUnitIds);
        return toAdUnitRequests(requestAdUnitIds);
    }

    private List<AdUnitEntry> toAdUnitRequests(List<String> adUnitIds) {
        List<AdUnitEntry> requests = new ArrayList<>();

        if (!adUnitIds.isEmpty()){
            for (String adUnitId : adUnitIds){
                requests.add(new AdUnitEntry(adUnitId, "rewarded"));
            }
        }
        return requests;
    }

    private void removeCachedIds(List<String> adUnitIds) {
        if (!cachedAds.isEmpty()) {
            for (AdTask adTask : cachedAds) {
                // Removes one occurrence per cached ad. A duplicated unit id in mAdUnitIds
                // survives once.
                adUnitIds.remove(adTask.getAdUnitId());
            }
        }
    }

    private void cacheAd(RewardedAdapter adTask) {
        AdLogger.logDebugTagged("PangleRewardedAdHelper", "addAd2Cache " + adTask.getAdUnitId() +" Layers " + adTask.getFrequency() + ", Revenue == " + adTask.getRevenue());
        addAd2Cache(adTask, cachedAds);
    }

    @Override
    public void callAdLoadSuccess() {
        // Only the head is announced, and only when a listener is set.
        if (!cachedAds.isEmpty()) {
            if (listener != null) {
                RewardedAdapter ad = cachedAds.get(0);
                listener.onAdReady(ad);
            }
        }
    }

    @Override
    public boolean isReady() {

        if (cachedAds.isEmpty()) {
            return false;
        }

        // One valid entry is enough for true. Invalid ones are destroyed, removed together, and
        // tracked with their ids, the remaining size and the removed count. For example, two
        // expired ads out of two give removed 2, remaining 0, and false.
        boolean ready = false;
        // 如果isValid 为false，需要destroy清理
        List<RewardedAdapter> needRemove = new ArrayList<>();
        List<String> adUnitIds = new ArrayList<>();
        for (RewardedAdapter ad : cachedAds) {
            if (ad.isValid()) {
                ready = true;
            } else {
                adUnitIds.add(ad.getAdUnitId());
                ad.destroy();
                needRemove.add(ad);
            }
        }

        if (!needRemove.isEmpty()) {
            cachedAds.removeAll(needRemove);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", adUnitIds.toString(), placement, mTag, cachedAds.size(), needRemove.size());
        }

        return ready;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged("PangleRewardedAdHelper", "loadAdInternal cacheAds size is " + cachedAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        // Kept so createAdTasks and the tracking events use this load's placement.
        this.placement = placement;
        // Cleared so onFailed decides the new value for this round.
        isAllFailed = false;
        // The request list is built when the runnable runs, possibly after PangleInitializer init.
        // Ads cached by then are not requested again.
        Runnable loadRunnable = () -> {
            List<AdUnitEntry> requestUnitIds = buildRequestList();
            loadAds(requestUnitIds);
        };
        if (PangleInitializer.getInstance().isInitialized()) {
            loadRunnable.run();
        } else {
            PangleInitializer.getInstance().init(mActivity, loadRunnable);
        }
    }

    private void loadAds(List<AdUnitEntry> adUnitEntries) {
        // Happens when every unit is already cached. loading and the listener stay as they were.
        if (adUnitEntries.isEmpty()) {
            AdLogger.logDebug("loadAdInternal ids size is 0");
            return;
        }

        AdLogger.logDebug("loadAdInternal ids " + adUnitEntries.size());

        // The number of tasks run at once comes from remote config, given how many units are
        // requested.
        int parallelTasks = OxRemoteConfigHelper.getParallelTasks(adUnitEntries.size());
        AdLoadRunner adTaskRunner = new AdLoadRunner(parallelTasks);
        List<AdLoadRunner.LoadTask> adLoadTasks = new ArrayList<>();
        createAdTasks(adUnitEntries, adLoadTasks);
        AdLoadRunner.LoadCallback loadCallback = new AdLoadRunner.LoadCallback() {
            @Override
            public void onLoaded(AdTask adLoadTask) {
                AdLogger.logDebugTagged("PangleRewardedAdHelper", "Task " + adLoadTask + "success，Stop all task " + adLoadTask.getFrequency());
                if (adLoadTask instanceof RewardedAdapter) {
                    RewardedAdapter ad = (RewardedAdapter) adLoadTask;
                    cacheAd(ad);
                    if (listener != null) {
                        listener.onAdReady(ad);
                    }
                }
            }

            @Override
            public void onTerminalFailure(AdTask adLoadTask, String error) {
                AdLogger.logDebugTagged("PangleRewardedAdHelper", "Task " + adLoadTask.getFrequency() + " error " + error + " Failed，Load next task");
            }

            @Override
            public void onFailed(AdTask adLoadTask, String error) {
                AdLogger.logDebugTagged("PangleRewardedAdHelper", "Task " + "onAllTasksFinished");
                loading = false;
                // Any ad in the cache, from this round or an earlier one, counts as success. It
                // skips both onAdFailed and reloadOnLoadFailed.
                isAllFailed = cachedAds.isEmpty();
                if (listener != null && isAllFailed) {
                    // An empty unit id stands for a null task.
                    listener.onAdFailed(adLoadTask == null ? "" : adLoadTask.getAdUnitId(), error);
                }
                if (isAllFailed){
                    reloadOnLoadFailed();
                }
            }
        };
        loading = true;
        adTaskRunner.load(adLoadTasks, loadCallback);

    }

    private void createAdTasks(List<AdUnitEntry> units, List<AdLoadRunner.LoadTask> adTasks) {
        for (int i = 0; i < units.size(); i++) {
            AdUnitEntry unitEntry = units.get(i);
            String adUnitId = unitEntry.getAdUnitId();
            // mAdMap keeps one adapter per unit. A new PangleRewardedAdapter is made only the
            // first time, and a reused adapter just gets its load start time reset.
            AdTask adTask = mAdMap.get(adUnitId);
            if (adTask == null) {
                AdLogger.logDebugTagged("PangleRewardedAdHelper", "Add Task " + "PangleRewardedAdHelper" + " frequency " + i + ", id = " + adUnitId);
                adTask = new PangleRewardedAdapter(adUnitId, mActivity, placement, mInternalAdListener,mTag);
                mAdMap.put(adUnitId, adTask);
                adTasks.add(new AdLoadRunner.LoadTask(adTask));
            } else {
                adTask.setLoadStartTime(mTag);
                adTasks.add(new AdLoadRunner.LoadTask(adTask));
            }
        }
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement){
        // The restriction check comes first, then readiness with its purge of expired ads, then
        // the memory limit.
        if (AdRestrictor.getInstance().shouldShowAd("rewarded")){
            AdLogger.logDebugTagged("PangleRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        //无可用广告 不展示
        if (!isReady()) {
            // Reports the not-ready failure through both channels. The memory-limit branch below
            // uses only the internal listener.
            notifyShowFailure(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        //内存限制 不展示
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, mTag);
            notifyShowFailure(placement, "Memory limit reached");
            return;
        }

        // Normally true after isReady. The else branch handles the cache being emptied
        // concurrently.
        if (!cachedAds.isEmpty()) {
            AdLogger.logDebugTagged("PangleRewardedAdHelper", "show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // Removing the head first keeps the same ad from being shown twice. The copied unit,
            // creative and network feed base-class reporting in super.showAd.
            currentAd = cachedAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setRequestTimestamp(mTag);
            super.showAd(placement);
            AdLogger.logDebugTagged("PangleRewardedAdHelper", "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
        } else {
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    public double getHighestPrice() {
        // Every entry left after isReady is valid, so the head's revenue is returned, or 0 when
        // nothing is cached.
        if (isReady()) {
            return cachedAds.get(0).getRevenue();
        }
        return 0d;
    }

    public String getCachedNetworkName() {
        if (isReady()) {
            return cachedAds.get(0).getNetworkName();
        }
        return null;
    }

    public String getCachedAdUnitId() {
        if (isReady()) {
            return cachedAds.get(0).getAdUnitId();
        }
        return null;
    }

    @Override
    public void destroyAd() {
        // Only the ad taken for showing is destroyed here. Ads still in cachedAds are left as they
        // are.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }

        // Only this helper's own work (posted with it as the token) leaves the shared main handler.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
    }


    public boolean isLoading() {
        return loading;
    }

    public interface RewardedListener {

        void onAdReady(RewardedAdapter task);

        void onAdFailed(String adUnitId, String error);
    }

    private void notifyShowFailure(String placement, String error) {
        if (mInternalAdListener != null){
            // -1 and nulls fill the details unknown here. The duration is measured from
            // mRequestTimestamp.
            mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }
}
