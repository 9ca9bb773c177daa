/*
 * Loads several interstitial ad units at once and keeps the loaded ads in cacheAds until one is
 * shown. loadAdInternal takes the ids in mAdUnitIds, drops those already cached and tags each as
 * native or interstitial. It then reuses or creates one task per id through mAdMap and runs them
 * all through an AdLoadRunner, which gets its parallel count from remote config. Each loaded ad
 * joins the cache and goes to the listener. When the runner calls onFailed with the cache empty,
 * the listener gets the failure and reloadOnLoadFailed runs. showAd takes the first cached entry
 * once isReady has purged invalid ones.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaxAlternateInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Loaded ads waiting to be shown; showAd, getReadyAdUnitId and getHighestPrice all use index
     * 0. Copy-on-write lets load callbacks add entries while other code iterates the list.
     */
    public final CopyOnWriteArrayList<AdLoadCallback> cacheAds = new CopyOnWriteArrayList<>();
    /**
     * Set to true just before a run starts and set back to false only in onFailed. A run with no
     * ids to request leaves it unchanged.
     */
    public boolean loading;
    /**
     * Comma-separated native ad unit ids taken from remote config. Ids listed here are loaded as
     * native tasks instead of interstitial ones.
     */
    public volatile String nativeAdUnitIds;
    public volatile String nativeStyle;
    public AlternateInterstitialListener listener;
    /**
     * The ad taken out of the cache by the most recent showAd; destroyAd releases it.
     */
    public AdLoadCallback currentAd;

    public MaxAlternateInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Runs again after the base constructor so that the native ids are merged into mAdUnitIds.
        updateRemoteConfig();
    }

    @Override
    public void destroyAd() {
        // Releases the ad now on screen before the base teardown runs.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        // Only this helper's own work (posted with it as the token) leaves the shared main handler.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    // Remote config value has the form "<native ids>:<native style>"
    public final void updateNativeIds() {
        String nativeIds = OxRemoteConfigHelper.getNative2InterIds();
        if (!TextUtils.isEmpty(nativeIds)) {
            String[] arr = nativeIds.split(":");
            // Any other shape leaves both fields at their previous values. "a,b:c" gives native
            // ids "a,b" and native style "c". "a,b:" splits to one part and is ignored.
            if (arr.length == 2) {
                nativeAdUnitIds = arr[0];
                nativeStyle = arr[1];
            }
        }
    }

    public final List<AdUnitEntry> getFilteredAdUnitIds() {
        // Works on a copy so that removing cached ids leaves mAdUnitIds intact. For example, ids
        // [a, b, c] with b cached gives entries for a and c.
        ArrayList<String> requestAdUnitIds = new ArrayList<>(this.mAdUnitIds);
        removeCachedIds(requestAdUnitIds);
        return buildTaskEntries(requestAdUnitIds);
    }


    public String getReadyAdUnitId() {
        // isReady purges invalid entries first, so a non-null result is the id of an ad that has
        // just passed isValid.
        if (isReady()) {
            return this.cacheAds.get(0).getAdUnitId();
        }
        return null;
    }

    public String getReadyNetworkName() {
        if (isReady()) {
            return this.cacheAds.get(0).getNetworkName();
        }
        return null;
    }

    /**
     * Destroys and removes each cached ad that fails isValid and reports them all in one event.
     * Returns whether any valid ad was found, and the ready getters depend on this purge.
     */
    @Override
    public boolean isReady() {
        if (this.cacheAds.isEmpty()) {
            return false;
        }
        List<AdLoadCallback> expiredAd = new ArrayList<>();
        List<String> expiredAdUnitId = new ArrayList<>();
        boolean hasReadyAd = false;
        for (AdLoadCallback ad : this.cacheAds) {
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
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", expiredAdUnitId.toString(), this.placement, mTag, this.cacheAds.size(), expiredAd.size());
        }
        return hasReadyAd;
    }

    @Override
    public void callAdLoadSuccess() {
        // Only the first cached ad is reported; nothing happens when the cache is empty or no
        // listener is set.
        if (!cacheAds.isEmpty() && listener != null) {
            AdLoadCallback ad = cacheAds.get(0);
            listener.onAdLoaded(ad);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        // placement must be set before loadTasks, because createTasks builds new tasks with it.
        // isAllFailed is reset so that onFailed can decide it afresh for this run.
        this.placement = placement;
        isAllFailed = false;
        loadTasks(getFilteredAdUnitIds());
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applies the value to ads already cached and stores it in the map that createTasks passes
        // to tasks built later.
        if (!cacheAds.isEmpty()) {
            for (AdLoadCallback ad : cacheAds) {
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
        super.updateRemoteConfig();
        // Native ids move to the front in their configured order, and ids already present are not
        // added twice. For example, [x, y] with native ids "n1,n2,x" becomes [n1, n2, x, y]:
        // walking backward and inserting at 0 keeps n1 ahead of n2.
        List<String> ids = new ArrayList<>(mAdUnitIds);
        updateNativeIds();
        if (!TextUtils.isEmpty(nativeAdUnitIds)) {
            String[] split = nativeAdUnitIds.split(",");
            for (int index = split.length - 1; index >= 0; index--) {
                if (!ids.contains(split[index])) {
                    ids.add(0, split[index]);
                }
            }
        }
        mAdUnitIds.clear();
        mAdUnitIds.addAll(ids);
    }

    public double getHighestPrice() {
        // Revenue of the first cached ad after the purge, or 0.0 when no valid ad remains.
        if (isReady()) {
            return this.cacheAds.get(0).getRevenue();
        }
        return 0.0;
    }

    public final void removeCachedIds(List<String> ids) {
        if (!this.cacheAds.isEmpty()) {
            for (AdTask task : this.cacheAds) {
                // List.remove(Object) drops only the first match, so an id listed twice still
                // leaves one copy to load.
                ids.remove(task.getAdUnitId());
            }
        }
    }

    @Override
    public void showAd(String placement) {
        // The checks run in this order: restriction, readiness (which also purges expired ads),
        // then memory limit. Only after all three pass is an ad taken from the cache.
        if (AdRestrictor.getInstance().shouldShowAd("interstitial")) {
            AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (!isReady()) {
            notifyFailure(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
            notifyFailure(placement, "Memory limit reached");
            return;
        }

        if (!cacheAds.isEmpty()) {
            AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());
            clientInvokingShowAd(placement, null);
            // The ad is removed before it is shown, so it cannot be shown twice. The helper's id,
            // creative and network fields are switched to this ad before the base showAd runs.
            currentAd = cacheAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setRequestTimestamp(mTag);
            super.showAd(placement);
            AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
            return;
        }
        // Reached when the cache is found empty here even though isReady had returned true.
        adUnitId = "";
        clientInvokingShowAd(placement, "ad is null");
    }

    public final void loadTasks(List<AdUnitEntry> entries) {
        // Returns before loading is set, so the flag keeps its previous value.
        if (entries.isEmpty()) {
            AdLogger.logDebug("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.logDebug("loadAdInternal ids " + entries.size());
        // Remote config chooses how many tasks run at once, based on the total number of entries.
        int parallelTasks = OxRemoteConfigHelper.getParallelTasks(entries.size());
        AdLoadRunner runner = new AdLoadRunner(parallelTasks);
        ArrayList<AdLoadRunner.LoadTask> tasks = new ArrayList<>();
        createTasks(entries, tasks);
        AdLoadRunner.LoadCallback callback = new AdLoadRunner.LoadCallback() {
            @Override
            public void onLoaded(AdTask adTask) {
                AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "Task " + adTask + "success，Stop all task " + adTask.getFrequency());
                // Only AdLoadCallback tasks are cached and reported; any other task type is just
                // logged.
                if (adTask instanceof AdLoadCallback) {
                    AdLoadCallback ad = (AdLoadCallback) adTask;
                    cacheAd(ad);
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }
            }

            @Override
            public void onTerminalFailure(AdTask adTask, String errorTag) {
                AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "Task " + adTask.getFrequency() + " error " + errorTag + " Failed，Load next task");
            }

            @Override
            public void onFailed(AdTask adTask, String errorTag) {
                AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "Task onAllTasksFinished");
                loading = false;
                isAllFailed = cacheAds.isEmpty();
                if (listener != null && isAllFailed) {
                    // adTask may be null here, in which case an empty id is reported.
                    String adUnitId = adTask == null ? "" : adTask.getAdUnitId();
                    listener.onAdLoadFailed(adUnitId, errorTag);
                }
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        };
        loading = true;
        runner.load(tasks, callback);
    }

    public final void cacheAd(AdLoadCallback ad) {
        AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getFrequency() + ", Revenue == " +ad.getRevenue());
        addAd2Cache(ad, cacheAds);
    }

    /**
     * Reports a display failure to the internal listener, passing -1 and nulls for details no ad
     * can supply, plus the time elapsed since mRequestTimestamp.
     */
    private void notifyFailure(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    public void setListener(AlternateInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Ids found in nativeAdUnitIds become native entries and all others interstitial. A null or
     * empty native string makes every entry interstitial.
     */
    public final List<AdUnitEntry> buildTaskEntries(List<String> ids) {
        List<AdUnitEntry> entries = new ArrayList<>();
        if (!ids.isEmpty()) {
            for (String id : ids) {
                String taskType = "interstitial";
                if (!TextUtils.isEmpty(nativeAdUnitIds) && nativeAdUnitIds.contains(id)) {
                    taskType = "native";
                }
                entries.add(new AdUnitEntry(id, taskType));
            }
        }
        return entries;
    }

    /**
     * Each id's task is kept in mAdMap and reused on later loads, with only its load start time
     * reset. A new task is given its position in the list as its index. Every entry produces
     * exactly one LoadTask.
     */
    public final void createTasks(List<AdUnitEntry> entries, List<AdLoadRunner.LoadTask> tasks) {
        for (int index = 0; index < entries.size(); index++) {
            AdUnitEntry entry = entries.get(index);
            String id = entry.getAdUnitId();
            AdTask task = mAdMap.get(id);
            if (task == null) {
                String type = entry.getType();
                AdLogger.logDebugTagged("MaxAlternateInterstitialAdHelper", "Add Task MaxAlternateInterstitialAdHelper frequency " + index + ", id = " + id);
                if (type.equals("interstitial")) {
                    task = new NetworkInterstitialAdTask(id, mActivity, placement, index, mMaxExtraParameterMap, mInternalAdListener, false, mTag, mExploredIDs, -1.0F, 0.0, getPlacementName());
                } else {
                    // nativeStyle stays null until remote config has supplied a value in the
                    // "ids:style" form.
                    task = new NativeInterstitialAdapter(id, mActivity, placement, index, mMaxExtraParameterMap, mInternalAdListener, mTag, getPlacementName(), nativeStyle);
                }
                mAdMap.put(id, task);
                tasks.add(new AdLoadRunner.LoadTask(task));
            } else {
                task.setLoadStartTime(mTag);
                tasks.add(new AdLoadRunner.LoadTask(task));
            }
        }
    }

    /**
     * Receives each ad that finishes loading. It gets the failing id and error only when a run
     * ends with nothing cached.
     */
    public static interface AlternateInterstitialListener {
        void onAdLoaded(AdLoadCallback ad);

        void onAdLoadFailed(String id, String errorCode);
    }
}
