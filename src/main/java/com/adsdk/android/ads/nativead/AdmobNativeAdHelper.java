/*
 * Loads native ads through the Google Mobile Ads AdLoader, trying each id in mAdUnitIds in order
 * until one fills. loadAdInternal resets the layer index, and each loadNextLayer call advances it
 * by one and issues one request. Every request shares adListener, whose failure callback starts
 * the next layer. A successful load stores the NativeAd and builds a NativeAdView from the
 * mViewBinder ids. Both load results and ad events are tracked and passed to the base class's
 * mInternalAdListener. showAd attaches the prepared view to a container, hidAd hides it, and
 * destroyAd releases the ad and both references.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictor;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdmobNativeAdHelper extends OxNativeAdHelper {

    /**
     * Replaced on each successful load; isReady depends only on this being non-null.
     */
    public NativeAd nativeAd;
    /**
     * Stays null when no view binder was set, because createNativeAdView then returns null; showAd
     * then reports "Ad Not Ready" even though isReady is true.
     */
    public NativeAdView nativeAdView;

    public AdmobNativeAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * Attached to each loaded ad. Revenue is attributed to mShowPlacement, the placement of the
     * last showAd call. The network name falls back to "unknown" when there is no ad or no
     * response info.
     */
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            String networkName =
                (nativeAd != null && nativeAd.getResponseInfo() != null) ?
                    nativeAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "native", networkName,
                    adValue, mShowPlacement, mTag, mTag);
        }
    };

    /**
     * One instance serves every AdLoader built by loadNextLayer, so its callbacks read the
     * adUnitId field of the current layer rather than the id that was requested.
     */
    public final com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo responseInfo = nativeAd != null ? nativeAd.getResponseInfo() : null;
            // The adapter class is null when there is no ad or no response info; it fills the
            // network-name argument of the tracked event and the internal callback.
            String adapterClass = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterClickEvent("native", adUnitId, placement, null,
                    adapterClass, null, 0, null, 0, mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, placement, null,
                    adapterClass, null, 0, null, 0);
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ResponseInfo responseInfo = nativeAd != null ? nativeAd.getResponseInfo() : null;
            String adapterClass = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterCloseEvent("native", adUnitId, placement, null,
                    adapterClass, null, 0, 0,  null, 0,
                    getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(adUnitId, placement, null,
                    adapterClass, null, 0, 0, null, 0,
                    getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            AdEventUtil.trackAdAdapterLoadFailedEvent("native", adUnitId, placement,
                    loadAdError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                // The numeric error code is turned into a String by concatenation, because the
                // internal listener takes codes as text.
                mInternalAdListener.onAdLoadFailed(adUnitId, "" + loadAdError.getCode(),
                    loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // The internal listener runs before the next layer starts, so it sees isAllFailed for
            // the layer that just failed. With three ids, failures at layers 0 and 1 request the
            // next id. A failure at layer 2 stops here, and isAllFailed, already true, makes the
            // base class schedule a retry.
            if (layers < mAdUnitIds.size() - 1) {
                loadNextLayer();
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            ResponseInfo responseInfo = nativeAd != null ? nativeAd.getResponseInfo() : null;
            String adapterClass = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterImpressionEvent("native", adUnitId, placement, null,
                    adapterClass, null, 0, 0, null, 0,
                    mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, placement, null,
                    adapterClass, null, 0,0, null, 0);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdOpened();
            }
        }
    };

    @Override
    public void destroyAd() {
        if (nativeAd != null) {
            // The ad is destroyed and both references are cleared before the base teardown, which
            // also clears the app listener, so isReady returns false afterwards.
            nativeAd.destroy();
        }
        nativeAd = null;
        nativeAdView = null;
        super.destroyAd();
    }

    @Override
    public void hidAd() {
        // Only a view that is attached is hidden, and it stays attached so that a later showAd can
        // make it visible again without re-adding it.
        if (nativeAdView != null && nativeAdView.getParent() != null) {
            nativeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isReady() {
        return nativeAd != null;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        // The base call sets the request timestamp and mTag before the first request, so load
        // durations start from here.
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        // Starting at -1 lets the first loadNextLayer increment to index 0.
        layers = -1;
        AdLogger.logDebug("Request AdmobNativeAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextLayer();
    }

    // requests the next ad unit id in the waterfall
    private void loadNextLayer() {
        layers++;
        // True only for the last index; for example, with two ids it is false at layer 0 and true
        // at layer 1.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.logDebug("Request AdmobNativeAdHelper frequency " + layers + ", id = " + adUnitId);
        AdLoader.Builder builder = new AdLoader.Builder(mActivity.getApplicationContext(), adUnitId)
                .forNativeAd(admobNativeAd -> {
                    // The previous ad is destroyed before its replacement is stored, unless its
                    // view is still on screen.
                    if (nativeAd != null && (nativeAdView == null || nativeAdView.getParent() == null)) nativeAd.destroy();
                    this.nativeAd = admobNativeAd;
                    // If the old view is still on screen, its ad is kept and it stays in its
                    // container, while this field moves to the new, unattached view; the next
                    // showAd then swaps it in.
                    nativeAdView = createNativeAdView(mActivity.getApplicationContext(), admobNativeAd);
                    nativeAd.setOnPaidEventListener(paidEventListener);

                    ResponseInfo responseInfo = admobNativeAd.getResponseInfo();
                    String adapterClass =
                        responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    AdEventUtil.trackAdAdapterLoadedEvent("native",
                            adUnitId, placement, getDuration(mRequestTimestamp),
                            null, adapterClass, null,
                            0, 0, null, 0, mTag);
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdLoaded(adUnitId, placement,
                                getDuration(mRequestTimestamp), null,
                                adapterClass, null, 0, 0, null, 0);
                    }
                })
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder().build());

        AdLoader adLoader = builder.build();
        AdRequest.Builder request = new AdRequest.Builder();
        // The adapter request event is tracked before loadAd, so it comes before any callback from
        // this request.
        trackAdAdapterRequest("native");
        adLoader.loadAd(request.build());
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        // When AdRestrictor.shouldShowAd returns true, the show is blocked and reported through
        // callShowRestrict before any readiness check.
        if (AdRestrictor.getInstance().shouldShowAd("native")) {
            AdLogger.logDebug("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (nativeAdView == null) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (container == null) {
            clientInvokingShowAd(placement, "Ad Container Not Found");
            return;
        }
        // A show with no failure is tracked (null reason) before the view is attached.
        clientInvokingShowAd(placement, null);

        // If the view is already attached, it is only made visible again; the container argument
        // is ignored and the base showing event is not tracked again.
        if (nativeAdView.getParent() != null) {
            if (nativeAdView.getVisibility() == View.GONE) {
                nativeAdView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Any earlier child is removed, including a previous ad view, so the container holds just
        // this ad.
        container.removeAllViews();
        container.addView(nativeAdView);
        nativeAdView.setVisibility(View.VISIBLE);
        super.showAd(container, placement);
    }

    /**
     * Inflates the binder's layout inside a new NativeAdView and registers each asset view that
     * the layout contains; ids that are not found are skipped. The icon view is registered even
     * when the ad has no icon. It returns null when no binder is set.
     */
    public final NativeAdView createNativeAdView(Context context, NativeAd admobNativeAd) {
        if (mViewBinder == null) {
            return null;
        }
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View adView = inflater.inflate(mViewBinder.getLayoutId(), null);

        NativeAdView nativeAdView = new NativeAdView(context);
        nativeAdView.addView(adView);

        TextView headlineView = nativeAdView.findViewById(mViewBinder.getTitleId());
        if (headlineView != null) {
            headlineView.setText(admobNativeAd.getHeadline());
            nativeAdView.setHeadlineView(headlineView);
        }

        TextView bodyView = nativeAdView.findViewById(mViewBinder.getBodyId());
        if (bodyView != null) {
            bodyView.setText(admobNativeAd.getBody());
            nativeAdView.setBodyView(bodyView);
        }

        TextView callView = nativeAdView.findViewById(mViewBinder.getActionId());
        if (callView != null) {
            callView.setText(admobNativeAd.getCallToAction());
            nativeAdView.setCallToActionView(callView);
        }

        ImageView iconView = nativeAdView.findViewById(mViewBinder.getIconId());
        if (iconView != null) {
            if (admobNativeAd.getIcon() != null) {
                iconView.setImageDrawable(admobNativeAd.getIcon().getDrawable());
            }
            nativeAdView.setIconView(iconView);
        }

        // A plain placeholder at the media id is replaced by a MediaView inserted beside it; an
        // existing MediaView is used as it is.
        MediaView mediaView = wrapInMediaView(nativeAdView.findViewById(mViewBinder.getMediaId()));
        if (mediaView != null) {
            nativeAdView.setMediaView(mediaView);
        }

        // The ad is bound only after all asset views have been registered on the NativeAdView.
        nativeAdView.setNativeAd(admobNativeAd);
        return nativeAdView;
    }

    // hides a plain placeholder view and inserts a MediaView right after it with the same layout params
    public static MediaView wrapInMediaView(View sourceView) {
        if (sourceView == null) {
            return null;
        }
        // A view that is already a MediaView is returned unchanged, and nothing is inserted.
        if (sourceView instanceof MediaView) {
            return (MediaView) sourceView;
        }

        Context context = sourceView.getContext();
        ViewGroup.LayoutParams layoutParams = sourceView.getLayoutParams();

        MediaView mediaView = new MediaView(context.getApplicationContext());

        ViewGroup parent = (ViewGroup) sourceView.getParent();

        int index = parent.indexOfChild(sourceView);

        // INVISIBLE rather than GONE keeps the placeholder's space in the layout.
        sourceView.setVisibility(View.INVISIBLE);

        // The MediaView goes directly after the placeholder, reusing its layout params; for
        // example, a placeholder at index 2 puts the MediaView at index 3.
        parent.addView(mediaView, index + 1, layoutParams);

        return mediaView;

    }
}
