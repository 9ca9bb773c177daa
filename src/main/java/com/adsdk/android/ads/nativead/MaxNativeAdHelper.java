/*
 * Loads and shows AppLovin MAX native ads, trying the ad unit ids in mAdUnitIds one at a time
 * until one fills. loadAdInternal resets the layer counter and calls loadNextAdUnit, which creates
 * a new MaxNativeAdLoader for the next id and wires it to nativeAdListener. A load failure moves
 * on to the next id until the last one has been tried. A successful load replaces loadedAd and
 * adView, and showAd then attaches adView to the caller's container. The fields nativeAdLoader,
 * loadedAd and adView are shared by the listener, showAd and destroyAd, and destroyAd clears all
 * three so that isReady becomes false.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.Map;

public class MaxNativeAdHelper extends OxNativeAdHelper {
    private static final String TAG = "MaxNativeAdHelper";
    /**
     * Replaced on every layer attempt, so it always refers to the loader for the id currently in
     * adUnitId.
     */
    public MaxNativeAdLoader nativeAdLoader;
    public MaxAd loadedAd;
    public View adView;

    public MaxNativeAdHelper(Activity activity, String placementName) {
        super(activity,placementName);
    }

    /**
     * One listener instance is attached to every loader this helper creates, so callbacks from
     * each layer update the same fields.
     */
    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);
            // Releases the ad held before this load so the helper keeps at most one loaded ad at a
            // time.
            if(nativeAdLoader != null && loadedAd != null) nativeAdLoader.destroy(loadedAd);
            // The view fills the container's width and takes the height its content needs; a load
            // without a view binder has no view.
            if (nativeAdView != null) nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            loadedAd = ad;
            adView = nativeAdView;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            AdLogger.logDebugTagged(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
            // With no waterfall info, both metrics are reported as -1 rather than left out, e.g.
            // networkResponses -1 and latencyMillis -1.
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterLoadedEvent("native", adUnitId,placement,getDuration(mRequestTimestamp),null,ad.getNetworkName(),waterfallName,networkResponses,latencyMillis,ad.getCreativeId(),ad.getRevenue(),mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId,placement, getDuration(mRequestTimestamp),null, ad.getNetworkName(), waterfallName,networkResponses,latencyMillis,ad.getCreativeId(),ad.getRevenue());
            }
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);
            AdEventUtil.trackAdAdapterLoadFailedEvent("native", adUnitId,placement,error.getMessage(),getDuration(mRequestTimestamp),mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId,error.getCode() + "", error.getMessage(),placement, getDuration(mRequestTimestamp));
            }
            // isAllFailed is set in loadNextAdUnit when the id just tried was the last one, e.g.
            // with 3 ids a failure at layers 0 or 1 loads the next id, while a failure at layers 2
            // stops.
            if (!isAllFailed) loadNextAdUnit();
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            super.onNativeAdClicked(ad);
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

            AdEventUtil.trackAdAdapterClickEvent("native", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponses, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId,placement,null, ad.getNetworkName(), waterfallName, networkResponses,ad.getCreativeId(),ad.getRevenue());
            }
     
        }
    };

    @Override
    public boolean isReady() {
        return loadedAd != null;
    }

    @Override
    public void showAd(final ViewGroup container) {
        showAd(container,null);
    }

    @Override
    public void showAd(final ViewGroup container, final String placementName) {
        // A true result from the restrictor blocks the show: the restriction is reported and
        // nothing is attached.
        if (AdRestrictor.getInstance().shouldShowAd("native")) {
            AdLogger.logDebugTagged(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if(adView == null) {
            clientInvokingShowAd(placementName,"Ad Not Ready");
            return;
        }
        if(container == null) {
            clientInvokingShowAd(placementName,"Ad Container Not Found");
            return;
        }
        clientInvokingShowAd(placementName,null);
        // A view that is already attached is only made visible again, which undoes hidAd, and
        // super.showAd is not called a second time for it.
        if(adView.getParent() != null) {
            if(adView.getVisibility() == View.GONE) adView.setVisibility(View.VISIBLE);
            return;
        }
        // Clears the container first so that it holds only the ad view.
        container.removeAllViews();
        container.addView(adView);
        adView.setVisibility(View.VISIBLE);
        super.showAd(container,placementName);
    }

    @Override
    public double getHighestPrice() {
        // Returns 0 when no ad is loaded, so an empty helper never reports a positive price.
        return isReady() ? loadedAd.getRevenue() : 0;
    }

    @Override
    public void destroyAd() {
        // A failure while destroying the ad is only logged, so the loader is still destroyed and
        // the fields are still cleared below.
        if(nativeAdLoader != null && loadedAd != null) {
            try {
                nativeAdLoader.destroy(loadedAd);
            }catch (Exception e){
                AdLogger.logDebugTagged(TAG, "MaxNativeAdHelper destroyAd" + e.getMessage());
            }
        }
        if (nativeAdLoader != null) nativeAdLoader.destroy();
        nativeAdLoader = null;
        loadedAd = null;
        adView = null;
        super.destroyAd();
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if(nativeAdLoader != null) nativeAdLoader.setExtraParameter(key,value);
        // Stored as well as applied because each layer creates a fresh loader, and
        // applyExtraParameters copies the map onto it.
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void loadAdInternal(final String placementName, boolean isReload) {
        super.loadAdInternal(placementName,isReload);
        placement = placementName;
        // Starts at -1 so that the first increment in loadNextAdUnit selects index 0.
        layers = -1; //Reset the number of layers before load
        AdLogger.logDebugTagged(TAG, "Request MaxNativeAdHelper ，" + placementName +", mAdUnitIds : "+mAdUnitIds.toString());
        loadNextAdUnit();
    }

    @Override
    public void hidAd() {
        // Only hides the view; the ad and the loader stay alive, and showAd can make the view
        // visible again.
        if(adView != null) adView.setVisibility(View.GONE);
    }

    // Load stepped layers of ads
    private void loadNextAdUnit() {
        layers ++;
        // Expects a non-empty id list, because get(layers) below has no index to read from an
        // empty list.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.logDebugTagged(TAG, "Request MaxNativeAdHelper frequency " + layers +", id = "+ adUnitId);
        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(nativeAdListener);
        // Revenue is logged under mShowPlacement, the placement given when showing, not the one
        // given when loading.
        // MAX pays the revenue when the ad is shown, so the display is reported to the app here.
        nativeAdLoader.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad,mShowPlacement,mTag,mTag,null,0);
            if (mInternalAdListener != null) {
                // The display callback passes the load placement, while the revenue log above uses
                // the show placement.
                mInternalAdListener.onAdDisplayed(adUnitId, placement, null, ad.getNetworkName(), null, 0, 0, ad.getCreativeId(), ad.getRevenue());
            }
        });
        if(!TextUtils.isEmpty(placement)) nativeAdLoader.setPlacement(placement);
        setSegment();
        trackAdAdapterRequest("native");
        // Without a view binder the ad loads with no view, and onNativeAdLoaded then receives a
        // null view, which is why it checks for null before setting layout params.
        if(mViewBinder == null) {
            nativeAdLoader.loadAd();
        }else{
            //build nativeAdView
            MaxNativeAdView maxNativeAdView = buildNativeAdView();
            nativeAdLoader.loadAd(maxNativeAdView);
        }
    }

    /**
     * Copies every stored extra parameter onto the given loader; this is called before the
     * listener is set and before the load is started.
     */
    public void applyExtraParameters(MaxNativeAdLoader maxNativeAdLoader) {
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                maxNativeAdLoader.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Builds a MaxNativeAdView from the configured view binder
     */
    public final MaxNativeAdView buildNativeAdView(){
        // Called only when mViewBinder is set, and maps each of its resource ids onto the matching
        // MAX binder slot.
        MaxNativeAdViewBinder myAdViewBinder = new MaxNativeAdViewBinder.Builder(mViewBinder.getLayoutId())
                .setTitleTextViewId(mViewBinder.getTitleId())
                .setBodyTextViewId(mViewBinder.getBodyId())
                .setIconImageViewId(mViewBinder.getIconId())
                .setMediaContentViewGroupId(mViewBinder.getMediaId())
                .setCallToActionButtonId(mViewBinder.getActionId())
                .setAdvertiserTextViewId(mViewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(mViewBinder.getOptionViewId())
                .build();
        return new MaxNativeAdView(myAdViewBinder, mActivity);
    }
}
