package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.prilaren.ad.config.OxRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the format helpers (interstitial, rewarded, banner, MREC, native, app open): the
 * placement and its ad unit ids, the request and show state, the per-placement remote config and
 * the revenue-sorted cache.
 *
 * The name a helper is created with is a placement name. Its ad unit ids are the comma list that
 * remote config holds under that name; without one, the name itself is the list, so a helper can
 * also be created with ad unit ids, as the parent helpers create their Pangle and alternate ones.
 */
public abstract class BaseAdHelper {

    private final String placementName;
    protected Activity mActivity;
    /** The ad unit id in use: the one being requested, or the one shown. */
    protected String adUnitId;
    /** The placement of the current request. */
    protected String placement;
    protected final List<String> mAdUnitIds = new CopyOnWriteArrayList<>();
    /** Explore mode: the ids explored above the floor id mFloorID; empty mFloorID turns it off. */
    protected final List<String> mExploredIDs = new CopyOnWriteArrayList<>();
    protected String mFloorID = "";
    protected String mExploredCacheModel = "";
    protected String mPangleID;
    /** Alternate source: its ad unit ids and the one placement it serves. */
    protected String mAlternateIDs;
    protected String mAlternatePlacement;
    /** One task per ad unit id, reused across requests. */
    protected final Map<String, AdTask> mAdMap = new ConcurrentHashMap<>();
    /** Extra parameters handed to every MAX ad created later. */
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>();

    protected String mLoadPlacement;
    protected String mShowPlacement;
    protected String mCreativeId;
    protected String mNetworkName;
    protected String mAdStatus = "Ad is idle";
    protected String mErrorCode = "";
    /** Index of the ad unit id being requested in a waterfall; -1 before the first. */
    protected int layers = -1;
    protected int mCacheAdSize;
    protected int mRetryAttempt;
    /** Reload back-off is 2^min(mMaxRetryAttempt, attempts) seconds. */
    protected int mMaxRetryAttempt = 6;
    /** True while the last ad unit id of a waterfall is being requested, or when a round failed. */
    protected boolean isAllFailed;
    protected boolean mDisplayCalled;
    protected long mRequestTimestamp;
    protected long mShowingTimestamp;
    protected long mLastShowFailedTimestamp;
    /** Request tag: ties all events of one request together. */
    protected long mTag;

    public BaseAdHelper(Activity activity, String placementName) {
        this.mActivity = activity;
        this.placementName = placementName;
        this.adUnitId = placementName;
        mAdUnitIds.addAll(readAdUnitIds());
    }

    private List<String> readAdUnitIds() {
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(placementName)) {
            for (String id : OxRemoteConfigHelper.getString(placementName, placementName).split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        // Without an id the name itself is the list, so the network answers the request.
        if (ids.isEmpty()) {
            ids.add(placementName);
        }
        return ids;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    /**
     * Milliseconds since the given time; 0 for a time never set.
     */
    public long getDuration(long timestamp) {
        return timestamp > 0 ? System.currentTimeMillis() - timestamp : 0;
    }

    public void loadAd(String placement) {
        loadAdInternal(placement, false);
    }

    /**
     * @param isReload true for the helper's own retries, false for a request of the app
     */
    public abstract void loadAdInternal(String placement, boolean isReload);

    public abstract boolean isReady();

    public boolean isReload() {
        return false;
    }

    public boolean isCloseReload() {
        return false;
    }

    /**
     * Reads the placement's ad unit ids again; subclasses then apply the rest of remote config.
     */
    public void updateRemoteConfig() {
        mAdUnitIds.clear();
        mAdUnitIds.addAll(readAdUnitIds());
    }

    /**
     * Whether a failed load of this format is retried; remote "IsReload_<format>", on by default.
     */
    public boolean getIsReload(String format) {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getBool("IsReload_" + format, true);
    }

    /**
     * Whether a closed ad of this format is followed by a new load; remote
     * "IsCloseReload_<format>", on by default.
     */
    public boolean getIsCloseReload(String format) {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getBool("IsCloseReload_" + format, true);
    }

    public boolean isOpenExplored() {
        return !TextUtils.isEmpty(mFloorID);
    }

    public boolean isOpenPangleBidding() {
        return !TextUtils.isEmpty(mPangleID);
    }

    public boolean isOpenAlternate() {
        return !TextUtils.isEmpty(mAlternateIDs) && !TextUtils.isEmpty(mAlternatePlacement);
    }

    public void setExtraParametersForMax(String key, String value) {
        mMaxExtraParameterMap.put(key, value);
    }

    /**
     * Adds a loaded ad to a helper's cache, which stays sorted with the highest revenue first.
     */
    public <T extends AdTask> void addAd2Cache(T ad, List<T> cache) {
        if (!cache.contains(ad)) {
            cache.add(ad);
        }
        sortCacheAds(cache);
        mCacheAdSize = cache.size();
    }

    public <T extends AdTask> void sortCacheAds(List<T> cache) {
        cache.sort((a, b) -> Double.compare(b.getRevenue(), a.getRevenue()));
    }

    /**
     * Called for every show request after its show event; a non-null status is a refused show.
     */
    public void clientInvokingShowAd(String placement, String adStatus) {
        if (!TextUtils.isEmpty(adStatus)) {
            mLastShowFailedTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Adds what limits the helper to a refused show's status: its load status and a missing
     * network.
     */
    public String appendLimitation(String adStatus) {
        String limitation = adStatus + " (" + mAdStatus + ")";
        if (!AppUtils.isNetworkAvailable(mActivity)) {
            limitation += ", " + AdEventUtil.LIMITATION_NETWORK_UNAVAILABLE;
        }
        return limitation;
    }

    /**
     * After a failed show, loads again when reload is on, no other ad is ready and no load is
     * running.
     */
    public void reloadOnAdShowFail() {
        if (isReload() && mActivity != null && !isReady() && !"Ad is loading".equals(mAdStatus)) {
            AdLogger.logDebug("reloadOnAdShowFail " + placementName);
            loadAdInternal(mLoadPlacement, true);
        }
    }

    /**
     * After a closed ad, starts the next request when close reload is on and the format may load.
     */
    public void reloadOnAdClose(String format) {
        if (isCloseReload() && mActivity != null && !AdRestrictor.getInstance().shouldLoadAd(format)) {
            AdLogger.logDebug("reloadOnAdClose " + placementName);
            loadAd(mLoadPlacement);
        }
    }

    /**
     * Tracks the request of the ad unit id at the current waterfall layer.
     */
    public void trackAdAdapterRequest(String format) {
        AdEventUtil.trackAdAdapterRequestEvent(format, adUnitId, placement, layers, mTag);
    }

    /**
     * Refreshes the MAX keywords (daily level, attribution) before a MAX request.
     */
    public void setSegment() {
        KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
    }

    /**
     * Drops the helper's tasks; the format helpers release their ads first.
     */
    public void destroyAd() {
        mAdMap.clear();
    }
}
