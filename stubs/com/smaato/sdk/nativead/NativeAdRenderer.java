// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.nativead;

import android.view.View;

import java.util.List;

import standin.StandIn;

/** Registering a view for impression posts onAdImpressed once; a click on a registered view posts onAdClicked. */
public final class NativeAdRenderer {
    private final NativeAd ad;
    private final NativeAd.Listener listener;
    private final String adSpaceId;
    private boolean impressed;

    NativeAdRenderer(NativeAd ad, NativeAd.Listener listener, String adSpaceId) {
        this.ad = ad;
        this.listener = listener;
        this.adSpaceId = adSpaceId;
    }

    public NativeAdAssets getAssets() {
        return new NativeAdAssets(adSpaceId);
    }

    public void registerForImpression(View view) {
        if (impressed) {
            return;
        }
        impressed = true;
        StandIn.post(() -> listener.onAdImpressed(ad));
    }

    public void registerForClicks(List<? extends View> views) {
        for (View view : views) {
            view.setOnClickListener(v -> StandIn.post(() -> listener.onAdClicked(ad)));
        }
    }

    @Override
    public String toString() {
        return "NativeAdRenderer(" + adSpaceId + ", " + StandIn.creativeId(adSpaceId) + ")";
    }
}
