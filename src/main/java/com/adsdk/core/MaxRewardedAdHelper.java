/*
 * Manages rewarded ads by combining MAX ad-unit loads with two lazily created child helpers,
 * pangleHelper (CachedRewardedHelper) and alternateHelper (MaxAlternateRewardedAdHelper).
 * updateRemoteConfig rebuilds mAdUnitIds from the base ids, the remote disable and add lists and
 * an optional explore config that names a floor id and its explored ids. loadAdInternal runs
 * AdLoadRunner tasks for ids not yet cached, and each loaded adapter lands in cacheAds. isReady
 * drops expired cached adapters and falls back to the child helpers. showAd picks the head of
 * cacheAds, the alternate helper or the pangle helper by show strategy and price. The tasks kept
 * in mAdMap are reused across loads, and destroyAd clears the static instance.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.adsdk.android.ads.rewarded.RewardedAdListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the shared load, show and destroy flow for the rewarded format, with explore mode and
 * child helpers layered on top of OxRewardedAdHelper.
 */
public class MaxRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Singleton used by getInstance; destroyAd sets it back to null only when it still points at
     * the object being destroyed.
     */
    public static MaxRewardedAdHelper instance;

    /**
     * Created on the first loadAlternateAd call that passes its checks, then reused; destroyAd
     * destroys it and sets it to null.
     */
    public MaxAlternateRewardedAdHelper alternateHelper;
    /**
     * Created on the first loadPangleAd call that passes its checks, with the mPangleID current at
     * that moment; a later change to mPangleID does not reach an existing helper.
     */
    public CachedRewardedHelper pangleHelper;

    /**
     * Loaded MAX adapters that are waiting to be shown. Index 0 is the one showAd removes and the
     * one getBestAdForShow and getBestRevenue price against. Iteration works over a snapshot, so
     * isReady can loop while load callbacks add entries.
     */
    public final CopyOnWriteArrayList<RewardedAdapter> cacheAds = new CopyOnWriteArrayList<>();

    /**
     * The adapter taken out of cacheAds by the last MAX show. notifyShowError reads it for error
     * details, and destroyAd destroys it.
     */
    public RewardedAdapter mainAd;

    /**
     * Synchronized, so only one instance is built. The activity and adUnitId of the first call
     * win, and later arguments are ignored until destroyAd clears instance.
     */
    public synchronized static MaxRewardedAdHelper getInstance(final Activity activity, String adUnitId) {
        if (instance == null) {
            instance = new MaxRewardedAdHelper(activity, adUnitId);
        }
        return instance;
    }

    public MaxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Runs after super so the id list and config fields set up by the base constructor exist
        // before they are filtered and rebuilt.
        updateRemoteConfig();
    }

    /**
     * Revenue of the floor ad's last successful load in explore mode. fillTaskList passes it as
     * the bid price to new and reused tasks, so tasks started before the floor loads get 0.
     */
    public double mFloorRevenue = 0;

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Works on a copy so mAdUnitIds is only replaced at the end, after the disable and add
        // lists are applied.
        List<String> tempIDs = new ArrayList<>(mAdUnitIds);
        removeDisabledIds(tempIDs);
        //explored config
        String exploredConfig = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
        if (!TextUtils.isEmpty(exploredConfig)) {
            // The floor is the last id left after disabled ids are removed. For example, [A,B,C]
            // gives floor C.
            String floor = tempIDs.get(tempIDs.size() - 1);
            // Floor and explored ids change only when the manager accepts the config; otherwise
            // the earlier mFloorID and mExploredIDs stay as they were.
            if (DynamicConfigManager.getInstance().addConfig(floor, exploredConfig)) {
                DynamicConfigManager.getInstance().logStatus();
                mFloorID = floor;
                mExploredIDs.clear();
                mExploredIDs.addAll(DynamicConfigManager.getInstance().getItemIds(mFloorID));
            }
        } else {
            // With no explore config, explore state is reset, and the floor id becomes empty.
            mExploredIDs.clear();
            mFloorID = "";
        }

        // cacheAd compares this value with "New" to decide whether an explored ad replaces a
        // cached ad with the same id.
        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLogger.logDebugTagged("MaxRewardedAdHelper","OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel);

        // pangle value
        String pangleValue = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLogger.logDebugTagged("MaxRewardedAdHelper","pangleID ，" + pangleValue);
        // An empty remote value keeps the previous mPangleID.
        if (!TextUtils.isEmpty(pangleValue)) {
            mPangleID = pangleValue;
        }
        //alternate value
        String alternateValue = OxRemoteConfigHelper.getAlternateID(getPlacementName());
        AdLogger.logDebugTagged("MaxRewardedAdHelper","alternateValue ，" + alternateValue);
        if (!TextUtils.isEmpty(alternateValue)) {
            // The value is read as "placement:ids". Any other number of ':' parts, such as "a:b:c"
            // with three, is ignored and the earlier alternate settings stay.
            String[] splits = alternateValue.split(":");
            if (splits.length == 2) {
                mAlternateIDs = splits[1];
                mAlternatePlacement = splits[0];
            }
        }

        // Runs after the disabled ids are removed, so a remotely added id is kept even if it is
        // also on the disable list.
        addRemoteAddIds(tempIDs);

        AdLogger.logDebugTagged("MaxRewardedAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + tempIDs);

        mAdUnitIds.clear();
        //是否explore
        if (isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);

            //update task ids
            for (String id : mExploredIDs) {
                AdTask task = mAdMap.get(id);
                if (task != null) {
                    //如果已经创建，更新配置
                    task.setExtraParameters(mExploredIDs);
                    task.setDelay(DynamicConfigManager.getInstance().getRatio(mFloorID, id));
                }
            }
            //if floor task exist
            AdTask task = mAdMap.get(mFloorID);
            if (task != null) {
                task.setExtraParameters(mExploredIDs);
                task.setDelay(DynamicConfigManager.getInstance().getRatio(mFloorID, task.getAdUnitId()));
            }
        } else {
            mAdUnitIds.addAll(tempIDs);
        }
    }


    @Override
    public void loadAdInternal(String currentPlacement, boolean isReload) {
        super.loadAdInternal(currentPlacement, isReload);
        this.placement = currentPlacement;
        // Reset so the failure callbacks in startTasks decide it again for this load.
        isAllFailed = false;

        // get task list
        startTasks(getAdUnitIdsToLoad());
        // load pangle
        loadPangleAd(currentPlacement);
    }


    @Override
    public void loadAlternateAd(String currentPlacement) {
        // Does nothing unless the alternate path is open and an activity is held.
        if (isOpenAlternate() && mActivity != null) {
            if (alternateHelper == null) {
                // The helper keeps the mAlternateIDs read at creation time; later remote changes
                // do not rebuild it.
                alternateHelper = new MaxAlternateRewardedAdHelper(mActivity, mAlternateIDs);
                alternateHelper.setAdListener(mAdListener);

                alternateHelper.setListener(new MaxAlternateRewardedAdHelper.AlternateRewardedListener() {
                    @Override
                    public void onAdLoaded(RewardedAdapter ad) {
                        if (mInternalAdListener != null) {
                            mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), "", -1, 0, ad.getCreativeId(),ad.getRevenue());
                        }
                    }

                    @Override
                    public void onAdFailed(String adUnitId, String errorCode) {
                        AdLogger.logDebugTagged("MaxRewardedAdHelper","alternate load finished with error: " + errorCode);
                    }
                });
            }
            // Skips the request while the helper already has an ad or a load in flight, so
            // repeated loadAlternateAd calls do not stack requests.
            if (!alternateHelper.isReady() && !alternateHelper.isLoading()) {
                alternateHelper.loadAd(currentPlacement);
            }
        }
    }


    @Override
    public void setAdListener(RewardedAdListener listener) {
        // Helpers created later get mAdListener at creation, so only the ones that already exist
        // need updating here.
        super.setAdListener(listener);

        //child wrapper
        if (pangleHelper != null) {
            pangleHelper.setAdListener(listener);
        }
        if (alternateHelper != null) {
            alternateHelper.setAdListener(listener);
        }
    }


    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Extras go to cached adapters, to both child helpers and to mMaxExtraParameterMap.
        // fillTaskList passes that map only when it builds a new RewardedAdAdapter.
        if (!cacheAds.isEmpty()) {
            for (RewardedAdapter item : cacheAds) {
                item.setExtra(key, value);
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
    public void callAdLoadSuccess() {
        // A cached MAX ad takes precedence: only the head reports its load duration, and the child
        // helpers are not asked.
        if (!cacheAds.isEmpty()) {
            cacheAds.get(0).reportLoadDuration();
            return;
        }
        // no cached max ad, notify the better of pangle and alternate
        OxRewardedAdHelper bestAd = getBestAd();
        if (bestAd instanceof CachedRewardedHelper) {
            bestAd.callAdLoadSuccess();
            return;
        }
        if (bestAd instanceof MaxAlternateRewardedAdHelper) {
            bestAd.callAdLoadSuccess();
        }
    }


    @Override
    public void destroyAd() {
        //destroy MAX's last
        if (mainAd != null) {
            // The shown MAX adapter is destroyed first and cleared, so notifyShowError and later
            // shows no longer see it.
            mainAd.destroy();
            mainAd = null;
        }

        //Destroy wrapper
        if (pangleHelper != null) {
            pangleHelper.destroyAd();
            pangleHelper = null;
        }
        if (alternateHelper != null) {
            alternateHelper.destroyAd();
            alternateHelper = null;
        }

        //clear handler
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
        // The next createAd builds a new helper instead of handing back this destroyed one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean isReady() {
        //同步一次adapter
        List<Object> ads = AdCacheManager.getInstance().getAds("rewarded", getPlacementName());
        // Adapters held for this placement in AdCacheManager are first merged into cacheAds
        // through cacheAd, so ads loaded elsewhere count as ready here.
        if (ads != null && !ads.isEmpty()) {
            for (Object item : ads) {
                if (item instanceof RewardedAdapter) {
                    cacheAd((RewardedAdapter)item);
                }
            }
        }

        // With no cached MAX ad, readiness depends only on the pangle and alternate helpers.
        if (cacheAds.isEmpty()) {//子类没有广告，判断兄弟类广告
            return hasReadyAd();
        } else {//子类不为空，有效判断
            List<RewardedAdapter> loseList = new ArrayList<>();
            List<String> loseIdList = new ArrayList<>();
            boolean found = false;
            // Every cached adapter is checked. Invalid ones are destroyed during the loop and
            // removed from cacheAds in one batch afterwards.
            for (RewardedAdapter ad : cacheAds) {
                if (ad.isValid()) {
                    //有效
                    found = true;
                } else {
                    loseIdList.add(ad.getAdUnitId());
                    ad.destroy();
                    loseList.add(ad);
                }
            }
            if (!loseList.isEmpty()) {
                cacheAds.removeAll(loseList);
                // The event reports the removed ids, how many remain and how many were removed.
                AdEventUtil.trackDeleteExpireAdEvent("rewarded",loseIdList.toString(),placement,mTag,cacheAds.size(), loseList.size());
            }

            // One valid MAX adapter is enough. If all of them expired, the child helpers decide.
            if (found)
                return true;

            return hasReadyAd();
        }
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placementToShow) {
        // A false answer from the restrictor lets the show go ahead; true sends the call to
        // callShowRestrict.
        if (!AdRestrictor.getInstance().shouldShowAd("rewarded")) {
            // isReady also drops expired MAX adapters, so the choice below only sees valid ones.
            if (isReady()) {

                // 检查内存是否超限
                if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
                    AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placementToShow, mTag);
                    notifyShowError(placementToShow, "Memory limit reached");
                    return;
                }

                // Pangle readiness is read once and reused, so the strategy check and the fallback
                // use the same value.
                boolean pangleReady = pangleHelper != null && pangleHelper.isReady();
                // choose a better adapter
                OxRewardedAdHelper bestAd = getBestAdForShow();

                if (shouldShowPangle(bestAd,pangleReady)) {//pangle ready
                    //show pangle
                    trackShowReason(placementToShow,"pangle");
                    pangleHelper.showAd(placementToShow);
                    return;
                }

                if (bestAd instanceof MaxAlternateRewardedAdHelper) {
                    trackShowReason(placementToShow,"max_alternate");
                    bestAd.showAd(placementToShow);
                    return;
                }

                // The MAX path records the client call, removes the head from cacheAds into mainAd
                // and copies its unit id, creative id and network into the helper's fields.
                // super.showAd and the show-reason event run before the adapter's own show.
                if (bestAd == this) {//max
                    AdLogger.logDebug("show start,cacheAds size is " + cacheAds.size());
                    clientInvokingShowAd(placementToShow, null);
                    // getBestAdForShow returns this only when cacheAds was not empty, so remove(0)
                    // has an element.
                    mainAd = cacheAds.remove(0);

                    adUnitId = mainAd.getAdUnitId();
                    // The adapter's request timestamp is set to mTag, so later events from this
                    // adapter carry the same tag as the helper.
                    mainAd.setRequestTimestamp(mTag);

                    //get current ad info
                    mCreativeId = mainAd.getCreativeId();
                    mNetworkName = mainAd.getNetworkName();

                    super.showAd(placementToShow);
                    trackShowReason(placementToShow,"max_main");

                    AdLogger.logDebug("show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + mainAd.getMaxAd().getRevenue() + ", AdUnitId " + mainAd.getAdUnitId());
                    mainAd.show(placementToShow);
                    return;
                }
                if (pangleReady) {
                    //show pangle
                    trackShowReason(placementToShow,"pangle");
                    pangleHelper.showAd(placementToShow);
                    return;
                }
            } else {
                // Nothing is ready: the listener gets a display failure, and the client call is
                // recorded with the same message.
                String msg = "Ad Not Ready";
                notifyShowError(placementToShow, msg);
                clientInvokingShowAd(placementToShow, msg);
                return;
            }

            //无广告ready
            adUnitId = "";
            clientInvokingShowAd(placementToShow, "ad is null");
        } else {
            // Restricted by AdRestrictor: nothing is checked or shown, and callShowRestrict
            // reports it.
            AdLogger.logDebugTagged("MaxRewardedAdHelper","show ad Restrict "+adUnitId);
            callShowRestrict();
        }
    }

    /**
     * Pangle广告是否展示
     */
    public final boolean shouldShowPangle(OxRewardedAdHelper bestAd, boolean pangleReady) {
        // Returns true when pangle is ready and no MAX or alternate ad is, or when the strategy is
        // pangle-first, or when under the price strategy pangle pays more. Any other strategy lets
        // the MAX side win.
        if (!pangleReady) {
            return false;
        }

        // A null bestAd means neither the MAX cache nor the alternate helper has an ad, so a ready
        // pangle ad is the only choice.
        if (bestAd == null) {
            AdLogger.logDebugTagged("MaxRewardedAdHelper","no max ad ready, show pangle");
            return true;
        }
        AdStrategy strategy = AdStrategy.parse(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        // pangle优先
        if (AdStrategy.STRATEGY_PANGLE == strategy) {
            AdLogger.logDebugTagged("MaxRewardedAdHelper","show strategy is pangle, show pangle first");
            return true;
        }
        // 最高价格展示
        if (AdStrategy.STRATEGY_PRICE == strategy) {
            double pangleHighestPrice = pangleHelper != null ? pangleHelper.getHighestPrice() : 0;
            double maxRevenue = getBestRevenue(bestAd);
            AdLogger.logDebugTagged("MaxRewardedAdHelper","show strategy = " + strategy.getValue() + ", pangleHighestPrice = " + pangleHighestPrice + ", maxRevenue = " + maxRevenue);
            // Pangle Revenue > MAX Rev
            if (pangleHighestPrice > maxRevenue) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取最优广告价格
     */
    public final double getBestRevenue(OxRewardedAdHelper bestAd) {
        // Returns the alternate helper's highest price when it is the best ad, the head adapter's
        // revenue when this helper is, and 0 otherwise, including for null.
        double maxRevenue = 0D;
        if (bestAd instanceof MaxAlternateRewardedAdHelper) {
            if (alternateHelper != null) {
                maxRevenue = alternateHelper.getHighestPrice();
            }
        } else if (bestAd == this && !cacheAds.isEmpty()) {
            maxRevenue = cacheAds.get(0).getRevenue();
        }
        return maxRevenue;
    }

    /**
     * readiness of pangle or alternate ads
     */
    private boolean hasReadyAd() {
        // Pangle is checked before alternate, but either one being ready makes the result true.
        if (pangleHelper != null && pangleHelper.isReady()) {
            return true;
        }
        return alternateHelper != null && alternateHelper.isReady();
    }

    /**
     * Get the better of the ready ads (Alternate, Pangle)
     */
    public final OxRewardedAdHelper getBestAd() {
        // Only pangle and alternate are compared here; cached MAX adapters are not considered.
        boolean pangleReady = pangleHelper != null && pangleHelper.isReady();
        boolean alternateReady = alternateHelper != null && alternateHelper.isReady();
        if (pangleReady || alternateReady) {
            if (pangleReady && alternateReady) {
                // Alternate wins only with a strictly higher price, so a tie such as 0.5 against
                // 0.5 returns pangleHelper.
                return alternateHelper.getHighestPrice() > pangleHelper.getHighestPrice() ? alternateHelper : pangleHelper;
            }
            return alternateReady ? alternateHelper : pangleHelper;
        }
        return null;
    }

    /**
     * 选择 Max(含备用) 中最优广告展示
     */
    public final OxRewardedAdHelper getBestAdForShow() {
        // MAX counts as ready when anything is cached; validity was already checked in isReady.
        boolean maxIsReady = !cacheAds.isEmpty();
        boolean alternateReady = alternateHelper != null && alternateHelper.isReady();
        if (!maxIsReady && !alternateReady) {
            return null;
        }
        if (maxIsReady || alternateReady) {
            if (maxIsReady && alternateReady) {
                // The alternate helper wins only with a strictly higher price. For example,
                // alternate 1.2 against a head of 1.0 returns the alternate, while 1.0 against 1.0
                // returns this.
                return alternateHelper.getHighestPrice() > cacheAds.get(0).getRevenue() ? alternateHelper : this;
            }
            return maxIsReady ? this : alternateHelper;
        }
        return this;
    }

    private void loadPangleAd(final String currentPlacement) {
        // Mirrors loadAlternateAd: the helper is created once when pangle bidding is open and an
        // activity is held, and its ready callback is reported as a load of this helper.
        if (isOpenPangleBidding() && mActivity != null) {
            if (pangleHelper == null) {
                pangleHelper = new CachedRewardedHelper(mActivity, mPangleID);
                // The child shares this helper's external listener, so its callbacks reach the
                // same app listener.
                pangleHelper.setAdListener(mAdListener); // 托管给MaxRewardedAdHelper

                pangleHelper.setListener(new CachedRewardedHelper.RewardedListener() {
                    @Override
                    public void onAdReady(RewardedAdapter ad) {
                        if (mInternalAdListener != null) {
                            mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), "", -1, 0,ad.getCreativeId(),ad.getRevenue());
                        }
                    }

                    @Override
                    public void onAdFailed(String adUnitId, String errorCode) {
                        AdLogger.logDebugTagged("MaxRewardedAdHelper","pangle load finished with error: " + errorCode);
                    }
                });
            }
            // Avoids starting a second pangle load while one is ready or in flight.
            if (!pangleHelper.isReady() && !pangleHelper.isLoading()) {
                pangleHelper.loadAd(currentPlacement);
            }
        }
    }

    private void removeDisabledIds(List<String> tempIDs) {
        // The remote value is a comma-separated list of ids to drop. Empty entries, as in "A,,B",
        // are skipped.
        String disableRVIDs = OxRemoteConfigHelper.getDisableRVIds();
        AdLogger.logDebug("OxRemoteConfigHelper disableRVIds : " + disableRVIDs);
        if (!TextUtils.isEmpty(disableRVIDs)) {
            String[] splits = disableRVIDs.split(",");
            for (String disableId : splits) {
                if (!TextUtils.isEmpty(disableId)) {
                    // The last id of mAdUnitIds is never removed, so it is kept as the floor. For
                    // example, [A,B,C] with "A,C" gives [B,C]. List.remove drops only the first
                    // match of each id.
                    if (!mAdUnitIds.get(mAdUnitIds.size() - 1).equals(disableId)) {
                        tempIDs.remove(disableId);
                    }
                }
            }
        }
    }

    public final void addRemoteAddIds(List<String> tempIDs) {
        String addRVIDs = OxRemoteConfigHelper.getAddRVIds();
        AdLogger.logDebug("OxRemoteConfigHelper AddRVIds : " + addRVIDs);
        if (!TextUtils.isEmpty(addRVIDs)) {
            String[] splits = addRVIDs.split(",");
            // Walks the list backwards and inserts each missing id at the front, so the remote
            // order is kept ahead of the existing ids. For example, [A,B] with "X,Y,A" gives
            // [X,Y,A,B].
            for (int i = splits.length - 1; i >= 0; i--) {
                if (!tempIDs.contains(splits[i])) {
                    tempIDs.add(0, splits[i]);
                }
            }
        }
    }

    /**
     * Removes the unit id of every cached adapter from the list, so an id that already has an ad
     * waiting is not loaded again.
     */
    private void removeCachedIds(List<String> tempIDs) {
        if (!cacheAds.isEmpty()) {
            for (RewardedAdapter adapter : cacheAds) {
                tempIDs.remove(adapter.getAdUnitId());
            }
        }
    }

    private List<AdUnitEntry> getAdUnitIdsToLoad() {
        List<String> tempIDs = new ArrayList<>(mAdUnitIds);
        removeCachedIds(tempIDs);
        // In explore mode an uncached floor is loaded on its own, and onLoaded requests the
        // explored ids after it. For example, [X,Y,C] with nothing cached gives [C]; with C cached
        // it gives [X,Y] minus any that are cached.
        if (isOpenExplored()) {
            if (tempIDs.contains(mFloorID)) {
                tempIDs.clear();
                tempIDs.add(mFloorID);
            }
        }
        return toRequestInfos(tempIDs);
    }

    private List<AdUnitEntry> toRequestInfos(List<String> tempIDs) {
        List<AdUnitEntry> list = new ArrayList<>();

        // Builds one rewarded entry per id, in list order; an empty list gives an empty result.
        if (!tempIDs.isEmpty()) {
            for (String item : tempIDs) {
                //实例化当前任务
                list.add(new AdUnitEntry(item, "rewarded"));
            }
        }
        return list;
    }

    private void startTasks(List<AdUnitEntry> requestInfoList) {
        // An empty list ends here, and no runner or callback is created.
        if (requestInfoList.isEmpty()) {
            AdLogger.logDebug("loadAdInternal ids size is 0");
            return;
        }
        // Explore mode runs every task at once; otherwise remote config chooses the parallel count
        // for this many ids.
        int parallelTasks = isOpenExplored() ? requestInfoList.size() : OxRemoteConfigHelper.getParallelTasks(requestInfoList.size());
        AdLoadRunner runner = new AdLoadRunner(parallelTasks);

        List<AdLoadRunner.LoadTask> taskList = new ArrayList<>();
        fillTaskList(requestInfoList, taskList);
        //执行任务
        runner.load(taskList, new AdLoadRunner.LoadCallback() {
            @Override
            public void onLoaded(AdTask task) {
                AdLogger.logDebug("Task " + task.getFrequency() + " success，Stop all task " + task.getFrequency());
                // Only RewardedAdAdapter tasks enter the cache; any other task is reported to the
                // listener but not cached.
                if (task instanceof RewardedAdAdapter) {
                    MaxRewardedAdHelper.this.cacheAd((RewardedAdapter) task);
                }

                if (mInternalAdListener != null) {
                    // Waterfall details come from the loaded MaxAd when present. A missing
                    // waterfall gives -1 for network count and latency; with no MaxAd, an empty
                    // name and latency 0 are sent.
                    if (task.getMaxAd() != null) {
                        MaxAdWaterfallInfo waterfallInfo = task.getMaxAd().getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        AdLogger.logDebug("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
                        int networkSize = waterfallInfo == null ? -1 : waterfallInfo.getNetworkResponses().size();
                        long latencyMillis = waterfallInfo == null ? -1 : waterfallInfo.getLatencyMillis();

                        mInternalAdListener.onAdLoaded(task.getAdUnitId(), placement, getDuration(mRequestTimestamp), null, task.getNetworkName(), waterfallName, networkSize, latencyMillis,task.getCreativeId(),task.getRevenue());
                    } else {
                        mInternalAdListener.onAdLoaded(task.getAdUnitId(), placement,getDuration(mRequestTimestamp), null, task.getNetworkName(), "", -1, 0,task.getCreativeId(),task.getRevenue());
                    }

                }

                // floor loaded: record its revenue and load the remaining explored ids
                if (isOpenExplored()) {
                    // A floor load unlocks the explored ids. Its revenue becomes mFloorRevenue,
                    // which fillTaskList passes as the bid price to the explored tasks started
                    // next.
                    if (mFloorID.equals(task.getAdUnitId())) {
                        mFloorRevenue = task.getRevenue();
                        AdLogger.logDebug("mFloorRevenue " + mFloorRevenue);

                        List<String> tempIDs = new ArrayList<>(mExploredIDs);
                        removeCachedIds(tempIDs);
                        if (!tempIDs.isEmpty()) {
                            // This runs inside the runner callback and starts a second runner for
                            // the explored ids that are not cached.
                            startTasks(toRequestInfos(tempIDs));
                        }
                    }
                }
            }

            @Override
            public void onFailed(AdTask task, String error) {
                AdLogger.logDebugTagged("MaxRewardedAdHelper","Task onAllTasksFinished");
                // Outside explore mode, a load counts as all failed when nothing is cached. In
                // explore mode only failures of explored ids update the flag, and the floor is
                // handled in onTerminalFailure.
                if (!isOpenExplored()) {
                    isAllFailed = cacheAds.isEmpty();
                } else {
                    if (mExploredIDs.contains(task.getAdUnitId())) {
                        isAllFailed = cacheAds.isEmpty();
                    }
                }

                // The listener hears about a failure only when the flag is set, not for each
                // failed task.
                if (mInternalAdListener != null && isAllFailed) {
                    mInternalAdListener.onAdLoadFailed(task == null ? "" : task.getAdUnitId(), error, error, placement, getDuration(mRequestTimestamp));
                }
                AdLogger.logDebug("isAllFailed : " + isAllFailed);
            }

            @Override
            public void onTerminalFailure(AdTask task, String error) {
                AdLogger.logDebug("Task " + task.getFrequency() + " error " + error + " Failed，Load next task");
                if (isOpenExplored()) {
                    // In explore mode a terminal floor failure sets the flag, but no listener is
                    // called here.
                    if (mFloorID.equals(task.getAdUnitId())) {
                        isAllFailed = true;
                    }
                }
            }
        });
    }

    private void fillTaskList(List<AdUnitEntry> requestInfoList, List<AdLoadRunner.LoadTask> tasks) {
        for (int i = 0; i < requestInfoList.size(); i++) {
            String adUnitId = requestInfoList.get(i).getAdUnitId();
            AdLogger.logDebug("Request MaxRewardedAdHelper frequency " + i + ", id = " + adUnitId);

            //先从缓存中寻找是否已创建
            AdTask task = mAdMap.get(adUnitId);
            if (task == null) {
                //实例化当前任务
                boolean lastItem = false;
                if (!mAdUnitIds.isEmpty()) {
                    // The last id of mAdUnitIds, which is the floor in explore mode, is built with
                    // lastItem true.
                    lastItem = adUnitId.equals(mAdUnitIds.get(mAdUnitIds.size() - 1));
                }
                // A new task gets its list position as frequency, the current extras map, the
                // explored ids, the delay ratio for this id under the floor and the current floor
                // revenue.
                task = new RewardedAdAdapter(adUnitId, mActivity, placement, i, mMaxExtraParameterMap,
                        mInternalAdListener, lastItem, mTag, mExploredIDs, DynamicConfigManager.getInstance().getRatio(mFloorID, adUnitId), mFloorRevenue,getPlacementName());
                tasks.add(new AdLoadRunner.LoadTask(task));
                mAdMap.put(adUnitId, task);
            } else {
                //如果已经创建，更新配置
                task.setLoadStartTime(mTag);
                task.setBidPrice(mFloorRevenue);
                tasks.add(new AdLoadRunner.LoadTask(task));
            }
        }
    }

    private void cacheAd(RewardedAdapter adapter) {
        // Under explore mode with the "New" cache model, a new ad for a unit id already cached
        // takes that slot, the swap is tracked and the list is re-sorted. Otherwise the ad goes
        // through addAd2Cache.
        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            for (int i = 0; i < cacheAds.size(); i++) {
                RewardedAdapter existingAdapter = cacheAds.get(i);
                if (adapter.getAdUnitId().equals(existingAdapter.getAdUnitId())) {
                    cacheAds.set(i, adapter);
                    AdEventUtil.trackReplaceAdEvent("rewarded",existingAdapter.getAdUnitId(),adapter.getAdUnitId()
                            ,existingAdapter.getRevenue(),adapter.getRevenue(),mTag,mExploredCacheModel,mCacheAdSize);
                    AdLogger.logDebugTagged("MaxRewardedAdHelper","Replaced ad in explore mode: " + adapter.getAdUnitId());
                    sortCacheAds(cacheAds);
                    return;
                }
            }

            addAd2Cache(adapter,cacheAds);
        } else {
            addAd2Cache(adapter,cacheAds);
        }
    }

    private String getShowReason(AdStrategy strategy, String platform) {
        // The checks run in order, so readiness cases come first. For example, a pangle show with
        // no MAX or alternate ad gives "pangle_only_ready", and a MAX show under the price
        // strategy with pangle ready gives "price_priority_max_win".
        boolean pangleReady = pangleHelper != null && pangleHelper.isReady();
        boolean maxReady = !cacheAds.isEmpty() || (alternateHelper != null && alternateHelper.isReady());
        if ("pangle".equals(platform) && !maxReady) {
            return "pangle_only_ready";
        }
        // Both "max_main" and "max_alternate" count as MAX here, and MAX readiness includes the
        // alternate helper.
        if (!"pangle".equals(platform) && !pangleReady) {
            return "max_only_ready";
        }
        if (AdStrategy.STRATEGY_PANGLE == strategy && "pangle".equals(platform)) {
            return "pangle_priority";
        }
        if (AdStrategy.STRATEGY_PRICE == strategy) {
            return "pangle".equals(platform) ? "price_priority_pangle_win" : "price_priority_max_win";
        }
        return "max_priority";
    }

    private String getOtherAdsSummary(AdStrategy strategy, String showPlatform) {
        // Only the price strategy lists competing ads; every other strategy gives "[]".
        if (AdStrategy.STRATEGY_PRICE != strategy) return "[]";
        List<String> otherAds = new ArrayList<>();
        // 仅当不是当前平台,一并记录进去
        if (!"max_main".equals(showPlatform) && !cacheAds.isEmpty()) {
            RewardedAdapter ad = cacheAds.get(0);
            otherAds.add(formatAdDetail("max_main", ad.getAdUnitId(), ad.getNetworkName(), ad.getRevenue()));
        }
        if (!"max_alternate".equals(showPlatform) && alternateHelper != null && alternateHelper.isReady()) {
            otherAds.add(formatAdDetail("max_alternate", alternateHelper.getReadyAdUnitId(), alternateHelper.getReadyNetworkName(),alternateHelper.getHighestPrice()));
        }
        if (!"pangle".equals(showPlatform) && pangleHelper != null && pangleHelper.isReady()) {
            otherAds.add(formatAdDetail("pangle", pangleHelper.getCachedAdUnitId(), pangleHelper.getCachedNetworkName(),pangleHelper.getHighestPrice()));
        }
        return otherAds.toString();
    }

    private String getAdDetail(String platform) {
        // Falls back to the bare platform name when the matching ad or helper is missing.
        if ("max_main".equals(platform) && mainAd != null) {
            return formatAdDetail("max_main", mainAd.getAdUnitId(), mainAd.getNetworkName(), mainAd.getRevenue());
        } else if ("max_alternate".equals(platform) && alternateHelper != null) {
            return formatAdDetail("max_alternate", alternateHelper.getReadyAdUnitId(), alternateHelper.getReadyNetworkName(), alternateHelper.getHighestPrice());
        } else if ("pangle".equals(platform) && pangleHelper != null) {
            return formatAdDetail("pangle", pangleHelper.getCachedAdUnitId(), pangleHelper.getCachedNetworkName(), pangleHelper.getHighestPrice());
        }
        return platform;
    }

    private String getAdUnitIdFor(String platform) {
        if ("max_main".equals(platform)) {
            // Each platform falls back to the helper's current adUnitId when its source is missing
            // or reports an empty id.
            return mainAd != null ? mainAd.getAdUnitId() : this.adUnitId;
        } else if ("max_alternate".equals(platform)) {
            return alternateHelper != null ? !TextUtils.isEmpty(alternateHelper.getReadyAdUnitId()) ? alternateHelper.getReadyAdUnitId() : this.adUnitId  : this.adUnitId;
        } else if ("pangle".equals(platform)) {
            return pangleHelper != null ? !TextUtils.isEmpty(pangleHelper.getCachedAdUnitId()) ? pangleHelper.getCachedAdUnitId() : this.adUnitId : this.adUnitId;
        }
        return this.adUnitId;
    }

    private String getAdStatusSummary() {
        List<String> availableAds = new ArrayList<>();
        // Lists every ready source at the time of the event. For a MAX show this runs after the
        // head was removed, so the max_main entry is the next cached ad, if any.
        if (!cacheAds.isEmpty()) {
            RewardedAdapter ad = cacheAds.get(0);
            availableAds.add(formatAdDetail("max_main", ad.getAdUnitId(), ad.getNetworkName(), ad.getRevenue()));
        }
        if (alternateHelper != null && alternateHelper.isReady()) {
            availableAds.add(formatAdDetail("max_alternate", alternateHelper.getReadyAdUnitId(), alternateHelper.getReadyNetworkName(),alternateHelper.getHighestPrice()));
        }
        if (pangleHelper != null && pangleHelper.isReady()) {
            availableAds.add(formatAdDetail("pangle", pangleHelper.getCachedAdUnitId(), pangleHelper.getCachedNetworkName(),pangleHelper.getHighestPrice()));
        }
        return availableAds.toString();
    }

    private String formatAdDetail(String platform, String adUnitId, String networkName, double price) {
        // For example, platform "pangle", id "abc", network "N" and price 0.5 give
        // "pangle{id=abc,network=N,price=0.5}".
        return platform + "{id=" + adUnitId + ",network=" + networkName + ",price="+ price + "}";
    }

    private void trackShowReason(String placementToShow, String platform) {
        // The strategy is read again at event time, and each detail helper gets the same platform
        // string that the show branch chose.
        AdStrategy strategy = AdStrategy.parse(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        AdEventUtil.trackAdShowingReasonEvent("rewarded", getAdUnitIdFor(platform), placementToShow, strategy.getValue(),
                getShowReason(strategy, platform), getAdDetail(platform), getAdStatusSummary(), getOtherAdsSummary(strategy, platform), mTag);
    }

    private void notifyShowError(String placement, String errMsg) {
        if (mInternalAdListener != null) {
            // Without a shown MAX adapter, only the unit id, message, placement and duration are
            // reported, with -1 for the network count.
            if (mainAd == null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, errMsg, placement, null, null, null,
                        -1, null, getDuration(mRequestTimestamp));
            } else {

                // mainAd is the adapter of the last MAX show. Its waterfall name, network count,
                // network and creative id are reported; a missing waterfall gives a null name and
                // -1.
                MaxAd maxAd = mainAd.getMaxAd();
                int size = 0;
                String waterfallName = "";
                String networkName = "";
                String creativeId = "";
                if (maxAd != null) {
                    MaxAdWaterfallInfo info = maxAd.getWaterfall();
                    waterfallName = info != null ? info.getName() : null;
                    size = info != null ? info.getNetworkResponses().size() : -1;
                    networkName = maxAd.getNetworkName();
                    creativeId = maxAd.getCreativeId();
                }

                mInternalAdListener.onAdDisplayFailed(adUnitId, errMsg, placement, null, networkName, waterfallName, size, creativeId, getDuration(mRequestTimestamp));
            }
        }
    }

}
