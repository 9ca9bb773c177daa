// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import standin.StandIn;

/**
 * A load posts one ad to its listener, or onAdFailedToLoad to the AdListener. Set up for both, it
 * fills with an AdManagerAdView of the first size given, unless GmaStandIn.loaderPrefersNative.
 * The AdListener's onAdLoaded is not called; impressions come when the ad's view is attached.
 */
public final class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final OnAdManagerAdViewLoadedListener viewListener;
    private final AdSize[] viewSizes;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        viewListener = builder.viewListener;
        viewSizes = builder.viewSizes;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        // Unlike the SDK, nothing goes over the network. The request is kept in
        // GmaStandIn.lastRequest, and the outcome comes from GmaStandIn.loadError on a posted
        // task.
        GmaStandIn.lastRequest = request;
        StandIn.post(() -> {
            LoadAdError error = GmaStandIn.loadError(adUnitId);
            if (error == null && nativeListener == null && viewListener == null) {
                error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No ad format set.", GmaStandIn.DOMAIN, null);
            }
            Log.d(GmaStandIn.TAG, "ad loader load " + adUnitId + (error == null ? " filled" : " failed"));
            if (error != null) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            } else if (viewListener != null && (nativeListener == null || !GmaStandIn.loaderPrefersNative)) {
                AdManagerAdView view = new AdManagerAdView(context);
                view.setAdSize(viewSizes.length > 0 ? viewSizes[0] : AdSize.BANNER);
                view.setAdUnitId(adUnitId);
                view.setAdListener(adListener);
                BaseAdView base = view;
                base.fill();
                viewListener.onAdManagerAdViewLoaded(view);
                base.postImpressionIfShown();
            } else {
                nativeListener.onNativeAdLoaded(new NativeAd(adUnitId, adListener));
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener viewListener;
        private AdSize[] viewSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            viewListener = listener;
            viewSizes = adSizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * This stub ignores the options, which the SDK applies to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
