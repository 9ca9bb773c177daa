/*
 * Loads several rewarded ad units together and keeps the loaded ads in cacheAds until one is
 * shown. loadAdInternal removes already-cached ids from mAdUnitIds and makes one rewarded entry
 * per remaining id. It reuses or creates one task per id through mAdMap and runs them through an
 * AdLoadRunner, whose parallel count comes from remote config. Loaded RewardedAdapter tasks join
 * the cache and go to the listener. When the runner calls onFailed with the cache empty, the
 * listener gets onAdFailed and reloadOnLoadFailed runs. showAd removes and shows the first cached
 * entry once isReady has purged invalid ones.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaxAlternateRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Loaded rewarded ads waiting to be shown; the show and ready methods read index 0.
     * Copy-on-write allows additions from load callbacks while the list is being iterated.
     */
    public final CopyOnWriteArrayList<RewardedAdapter> cacheAds = new CopyOnWriteArrayList<>();
    /**
     * Set to true before each run and cleared only in onFailed. A run with nothing to request
     * never sets it.
     */
    public boolean loading;
    public AlternateRewardedListener listener;
    /**
     * The ad most recently removed from the cache by showAd; destroyAd releases it.
     */
    public RewardedAdapter currentAd;

    public MaxAlternateRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Applies remote config once more after the base constructor has run.
        updateRemoteConfig();
    }

    @Override
    public void destroyAd() {
        // Releases the displayed ad before the base teardown runs.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        // Only this helper's own work (posted with it as the token) leaves the shared main handler.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    private List<AdUnitEntry> getFilteredAdUnitIds() {
        // Copies the configured ids so that cached ones can be removed without touching
        // mAdUnitIds.
        ArrayList<String> requestAdUnitIds = new ArrayList<>(this.mAdUnitIds);
        removeCachedIds(requestAdUnitIds);
        return buildTaskEntries(requestAdUnitIds);
    }


    public String getReadyAdUnitId() {
        // isReady has purged invalid entries by this point, so index 0 holds an ad that just
        // passed isValid.
        if (isReady()) {
            return this.cacheAds.get(0).getAdUnitId();
        } else {
            return null;
        }
    }

    public String getReadyNetworkName() {
        if (isReady()) {
            return this.cacheAds.get(0).getNetworkName();
        } else {
            return null;
        }
    }

    @Override
    public boolean isReady() {
        if (this.cacheAds.isEmpty()) {
            return false;
        }
        boolean hasReadyAd = false;
        List<RewardedAdapter> expiredAd = new ArrayList<>();
        List<String> expiredAdUnitId = new ArrayList<>();
        for (RewardedAdapter ad : this.cacheAds) {
            if (ad.isValid()) {
                hasReadyAd = true;
            } else {
                expiredAdUnitId.add(ad.getAdUnitId());
                ad.destroy();
                expiredAd.add(ad);
            }
        }
        if (!expiredAd.isEmpty()) {
            this.cacheAds.removeAll(expiredAd);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", expiredAdUnitId.toString(), this.placement, this.mTag, this.cacheAds.size(), expiredAd.size());
        }
        return hasReadyAd;
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports only the head of the cache, and only when a listener is set.
        if (!cacheAds.isEmpty() && listener != null) {
            RewardedAdapter ad = cacheAds.get(0);
            listener.onAdLoaded(ad);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        // Assigned before loadTasks so that new tasks built in createTasks get this placement.
        // isAllFailed starts false for each run.
        this.placement = placement;
        isAllFailed = false;
        loadTasks(getFilteredAdUnitIds());
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Cached ads get the value now; the map carries it to tasks built by later loads.
        if (!cacheAds.isEmpty()) {
            for (RewardedAdapter ad : cacheAds) {
                ad.setExtra(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void updateRemoteConfig() {
        // Only the base config is applied here; no further ids are merged into mAdUnitIds.
        super.updateRemoteConfig();
    }

    public double getHighestPrice() {
        // First cached ad's revenue after purging, or 0.0 when none is valid.
        if (isReady()) {
            return this.cacheAds.get(0).getRevenue();
        }
        return 0.0;
    }


    private void removeCachedIds(List<String> adUnitIds) {
        if (!cacheAds.isEmpty()) {
            for (AdTask task : cacheAds) {
                // Removes only the first occurrence of each cached id from the request list.
                adUnitIds.remove(task.getAdUnitId());
            }
        }
    }

    @Override
    public void showAd(String placement) {
        // Order matters: restriction first, then readiness (which purges expired ads), then the
        // memory limit. An ad leaves the cache only after all three pass.
        if (AdRestrictor.getInstance().shouldShowAd("rewarded")) {
            AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (!isReady()) {
            notifyFailure(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, mTag);
            notifyFailure(placement, "Memory limit reached");
            return;
        }
        if (!cacheAds.isEmpty()) {
            AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "show start,cacheAds size is " + cacheAds.size());
            clientInvokingShowAd(placement, null);
            // Taking the ad out of the cache before showing prevents a second show. The helper's
            // id, creative and network fields are set from it before the base showAd runs.
            currentAd = cacheAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setRequestTimestamp(mTag);
            super.showAd(placement);
            AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
            return;
        }
        // Reached only if the cache is empty at this point even though isReady had returned true.
        adUnitId = "";
        clientInvokingShowAd(placement, "ad is null");
    }

    private void loadTasks(List<AdUnitEntry> adUnitEntries) {
        // An empty list exits before loading is set.
        if (adUnitEntries.isEmpty()) {
            AdLogger.logDebug("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.logDebug("loadAdInternal ids " + adUnitEntries.size());
        // Remote config decides how many tasks load in parallel for this number of entries.
        int parallelTasks = OxRemoteConfigHelper.getParallelTasks(adUnitEntries.size());
        AdLoadRunner runner = new AdLoadRunner(parallelTasks);
        ArrayList<AdLoadRunner.LoadTask> tasks = new ArrayList<>();
        createTasks(adUnitEntries, tasks);
        AdLoadRunner.LoadCallback callback = new AdLoadRunner.LoadCallback() {
            @Override
            public void onLoaded(AdTask adTask) {
                AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "Task " + adTask + "success，Stop all task " + adTask.getFrequency());
                // Only RewardedAdapter tasks are cached and passed to the listener.
                if (adTask instanceof RewardedAdapter) {
                    RewardedAdapter ad = (RewardedAdapter) adTask;
                    cacheAd(ad);
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }
            }

            @Override
            public void onTerminalFailure(AdTask adTask, String errorCode) {
                AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "Task " + adTask.getFrequency() + " error " + errorCode + " Failed，Load next task");
            }

            @Override
            public void onFailed(AdTask adTask, String errorCode) {
                AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "Task onAllTasksFinished");
                loading = false;
                isAllFailed = cacheAds.isEmpty();
                if (listener != null && isAllFailed) {
                    // A null task is reported with an empty id.
                    String id = adTask == null ? "" : adTask.getAdUnitId();
                    listener.onAdFailed(id, errorCode);
                }
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        };
        loading = true;
        runner.load(tasks, callback);
    }

    public final void cacheAd(RewardedAdapter ad) {
        AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getFrequency() + ", Revenue == " +ad.getRevenue());
        addAd2Cache(ad, cacheAds);
    }

    /**
     * Sends a display failure to the internal listener with -1 and nulls for the ad details, plus
     * the time elapsed since mRequestTimestamp.
     */
    private void notifyFailure(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    public void setListener(AlternateRewardedListener listener) {
        this.listener = listener;
    }

    /**
     * Every id becomes a rewarded entry, in the same order as the input.
     */
    private List<AdUnitEntry> buildTaskEntries(List<String> adUnitIds) {
        List<AdUnitEntry> entries = new ArrayList<>();
        if (!adUnitIds.isEmpty()) {
            for (String adUnitId : adUnitIds) {
                entries.add(new AdUnitEntry(adUnitId, "rewarded"));
            }
        }
        return entries;
    }

    /**
     * Tasks are cached per id in mAdMap. A reused task only has its load start time reset, while a
     * new one is built with its list position, the current placement and the shared
     * extra-parameter map. Each entry adds one LoadTask.
     */
    private void createTasks(List<AdUnitEntry> adUnitEntries, List<AdLoadRunner.LoadTask> taskList) {
        for (int index = 0; index < adUnitEntries.size(); index++) {
            AdUnitEntry entry = adUnitEntries.get(index);
            String adUnitId = entry.getAdUnitId();
            AdTask adTask = mAdMap.get(adUnitId);
            if (adTask == null) {
                AdLogger.logDebugTagged("MaxAlternateRewardedAdHelper", "Add Task AlternateRewardedAdHelper frequency " + index + ", id = " + adUnitId);

                adTask = new RewardedAdAdapter(adUnitId, this.mActivity, this.placement, index, this.mMaxExtraParameterMap, this.mInternalAdListener, false, this.mTag, mExploredIDs, -1.0F, 0.0, getPlacementName());
                mAdMap.put(adUnitId, adTask);

                taskList.add(new AdLoadRunner.LoadTask(adTask));
            } else {
                adTask.setLoadStartTime(mTag);
                taskList.add(new AdLoadRunner.LoadTask(adTask));
            }
        }
    }

    /**
     * Receives each loaded rewarded ad. It gets the failing id and error only when a run ends with
     * nothing cached.
     */
    public static interface AlternateRewardedListener {
        void onAdLoaded(RewardedAdapter ad);

        void onAdFailed(String adUnitId, String errorCode);
    }
}
