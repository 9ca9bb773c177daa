// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.nativead;

import com.smaato.sdk.core.lifecycle.LifecycleAdapter;

import standin.StandIn;

public final class NativeAd {
    private final String adSpaceId;

    private NativeAd(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public interface Listener {
        void onAdLoaded(NativeAd ad, NativeAdRenderer renderer);

        void onAdFailedToLoad(NativeAd ad, NativeAdError error);

        void onAdImpressed(NativeAd ad);

        void onAdClicked(NativeAd ad);

        void onTtlExpired(NativeAd ad);
    }

    /**
     * onTtlExpired never fires here; the SDK calls it when a loaded ad's time to live runs out.
     */
    public static void loadAd(LifecycleAdapter lifecycle, NativeAdRequest request, Listener listener) {
        String adSpaceId = request.adSpaceId;
        StandIn.post(() -> {
            NativeAd ad = new NativeAd(adSpaceId);
            if (StandIn.isInvalid(adSpaceId)) {
                listener.onAdFailedToLoad(ad, NativeAdError.INVALID_REQUEST);
            } else if (StandIn.isNoFill(adSpaceId)) {
                listener.onAdFailedToLoad(ad, NativeAdError.NO_AD_AVAILABLE);
            } else {
                listener.onAdLoaded(ad, new NativeAdRenderer(ad, listener, adSpaceId));
            }
        });
    }

    @Override
    public String toString() {
        return "NativeAd(" + adSpaceId + ")";
    }
}
