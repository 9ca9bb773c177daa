/*
 * Keeps a cache of loaded Pangle interstitial ads and serves its head when asked to show.
 * loadAdInternal waits for PangleInitializer if needed. It then requests only the units in
 * mAdUnitIds that have no cached ad, through an AdLoadRunner sized by remote config. Each success
 * is inserted with addAd2Cache and reported to the listener. isReady purges ads whose isValid is
 * false, and showAd and the price and id getters call it first, so they only see live entries.
 * destroyAd releases the ad taken for showing.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CachedInterstitialHelper extends OxInterstitialAdHelper {

    /**
     * A CopyOnWriteArrayList, so load callbacks can add entries while isReady and showAd iterate
     * over a snapshot. Index 0 is the entry showAd takes and getHighestPrice reports.
     */
    public final CopyOnWriteArrayList<AdLoadCallback> cachedAds = new CopyOnWriteArrayList<>();
    public InterstitialListener listener;
    /**
     * The entry removed from the cache by the last showAd. destroyAd destroys it.
     */
    public AdLoadCallback currentAd;
    /**
     * Set true when a runner starts. Only onFailed sets it back to false; onLoaded leaves it set.
     */
    public boolean loading;

    public CachedInterstitialHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        updateRemoteConfig();
    }

    /**
     * Empty override, so the key and value are dropped.
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {

    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    private List<AdUnitEntry> buildRequestList() {
        // Copied so that removing cached ids leaves mAdUnitIds untouched.
        List<String> requestAdUnitIds = new ArrayList<>(mAdUnitIds);
        removeCachedIds(requestAdUnitIds);
        return toAdUnitRequests(requestAdUnitIds);
    }

    private List<AdUnitEntry> toAdUnitRequests(List<String> adUnitIds) {
        List<AdUnitEntry> requests = new ArrayList<>();

        if (!adUnitIds.isEmpty()){
            for (String adUnitId : adUnitIds){
                requests.add(new AdUnitEntry(adUnitId, "interstitial"));
            }
        }
        return requests;
    }

    private void removeCachedIds(List<String> adUnitIds) {
        if (!cachedAds.isEmpty()) {
            for (AdTask adTask : cachedAds) {
                // remove(Object) drops only the first occurrence, so a unit listed twice in
                // mAdUnitIds is still requested once.
                adUnitIds.remove(adTask.getAdUnitId());
            }
        }
    }

    private void cacheAd(AdLoadCallback adTask) {
        AdLogger.logDebugTagged("PangleInterstitialAdHelper", "addAd2Cache " + adTask.getAdUnitId() +" Layers " + adTask.getFrequency() + ", Revenue == " + adTask.getRevenue());
        addAd2Cache(adTask, cachedAds);
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports only the head of the cache. Nothing is reported when the cache is empty or no
        // listener is set.
        if (!cachedAds.isEmpty()) {
            if (listener != null) {
                AdLoadCallback ad = cachedAds.get(0);
                listener.onAdLoaded(ad);
            }
        }
    }

    @Override
    public boolean isReady() {
        if (cachedAds.isEmpty()) {
            return false;
        }

        // true if at least one entry survives. Every invalid entry is destroyed and then removed
        // in one batch. Example: with three cached ads and the second expired, that ad is
        // destroyed and removed, one event records remaining size 2 and removed count 1, and true
        // is returned.
        boolean ready = false;
        // 如果isValid 为false，需要destroy清理
        List<AdLoadCallback> needRemove = new ArrayList<>();
        List<String> adUnitIds = new ArrayList<>();
        for (AdLoadCallback ad : cachedAds) {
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
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", adUnitIds.toString(), placement, mTag, cachedAds.size(), needRemove.size());
        }

        return ready;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.logDebugTagged("PangleInterstitialAdHelper", "loadAdInternal cacheAds size is "+cachedAds.size()+", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        // Stored after the super call. createAdTasks passes it to new adapters, and isReady and
        // showAd pass it to tracking.
        this.placement = placement;
        // Reset so an all-failed result from the previous round does not carry into this one.
        isAllFailed = false;
        // The request list is built inside the runnable. The cache as it stands when loading
        // actually starts decides which units are skipped, including when the run waits for
        // PangleInitializer init.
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
        // When every unit already has a cached ad, nothing runs and neither loading nor the
        // listener is touched.
        if (adUnitEntries.isEmpty()) {
            AdLogger.logDebug("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.logDebug("loadAdInternal ids " + adUnitEntries.size());
        int parallelTasks = OxRemoteConfigHelper.getParallelTasks(adUnitEntries.size());
        AdLoadRunner adTaskRunner = new AdLoadRunner(parallelTasks);
        List<AdLoadRunner.LoadTask> adLoadTasks = new ArrayList<>();
        createAdTasks(adUnitEntries, adLoadTasks);
        AdLoadRunner.LoadCallback loadCallback = new AdLoadRunner.LoadCallback() {
            @Override
            public void onLoaded(AdTask adLoadTask) {
                AdLogger.logDebugTagged("PangleInterstitialAdHelper", "Task " + adLoadTask + "success，Stop all task " + adLoadTask.getFrequency());
                if (adLoadTask instanceof AdLoadCallback) {
                    AdLoadCallback ad = (AdLoadCallback) adLoadTask;
                    cacheAd(ad);
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }
            }

            @Override
            public void onTerminalFailure(AdTask adLoadTask, String error) {
                AdLogger.logDebugTagged("PangleInterstitialAdHelper", "Task " + adLoadTask.getFrequency() + " error " + error + " Failed，Load next task");
            }

            @Override
            public void onFailed(AdTask adLoadTask, String error) {
                AdLogger.logDebugTagged("PangleInterstitialAdHelper", "Task " + "onAllTasksFinished");
                loading = false;
                // True only if the cache is still empty here. Any ad cached in this or an earlier
                // round suppresses both the failure callback and the reload.
                isAllFailed = cachedAds.isEmpty();
                if (listener != null && isAllFailed) {
                    // A null task is reported with an empty unit id.
                    listener.onAdLoadFailed(adLoadTask == null ? "" : adLoadTask.getAdUnitId(), error);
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
            // Adapters are reused per unit through mAdMap. A PangleInterstitialAdapter is built
            // only the first time a unit appears, and a reused one gets a fresh load start time.
            AdTask adTask = mAdMap.get(adUnitId);
            if (adTask == null) {
                AdLogger.logDebugTagged("PangleInterstitialAdHelper", "Add Task " + "PangleInterstitialAdHelper" + " frequency " + i + ", id = " + adUnitId);
                adTask = new PangleInterstitialAdapter(adUnitId, mActivity, placement,mInternalAdListener, mTag);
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
        // The gates run in this order: restriction, then readiness (which also purges expired
        // ads), then the memory limit.
        if (AdRestrictor.getInstance().shouldShowAd("interstitial")){
            AdLogger.logDebugTagged("PangleInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        //无可用广告 不展示
        if (!isReady()) {
            // Not-ready reports to both the internal listener and clientInvokingShowAd, while the
            // memory limit reports only to the internal listener.
            notifyShowFailure(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        //内存限制 不展示
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
            notifyShowFailure(placement, "Memory limit reached");
            return;
        }

        // isReady returned true, so the cache normally holds a valid ad. The else branch covers it
        // being emptied in between.
        if (!cachedAds.isEmpty()) {
            AdLogger.logDebugTagged("PangleInterstitialAdHelper", "show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // The head is taken out before display so it cannot be shown twice. Its unit, creative
            // and network go into the helper's fields before super.showAd so base-class reporting
            // sees them.
            currentAd = cachedAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setRequestTimestamp(mTag);
            super.showAd(placement);
            AdLogger.logDebugTagged("PangleInterstitialAdHelper", "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
        } else {
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    public double getHighestPrice() {
        if (isReady()) {
            // After isReady's purge every remaining entry is valid, so the head's revenue is
            // returned. The result is 0 when nothing is cached.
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


    public interface InterstitialListener {
        void onAdLoaded(AdLoadCallback task);
        void onAdLoadFailed(String adUnitId, String error);
    }

    private void notifyShowFailure(String placement, String error) {
        if (mInternalAdListener != null){
            // -1 and the nulls fill in details this helper does not have. The duration is measured
            // from mRequestTimestamp.
            mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }
}
