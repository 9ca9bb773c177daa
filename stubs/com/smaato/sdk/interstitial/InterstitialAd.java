// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.interstitial;

import android.app.Activity;

import standin.StandIn;

public final class InterstitialAd {
    private final String adSpaceId;
    private final EventListener listener;
    private boolean shown;

    InterstitialAd(String adSpaceId, EventListener listener) {
        this.adSpaceId = adSpaceId;
        this.listener = listener;
    }

    /**
     * Ignores activity and opens no screen; the SDK shows the ad full screen.
     */
    public void showAd(Activity activity) {
        if (shown) {
            StandIn.post(() -> listener.onAdError(this, InterstitialError.AD_UNLOADED));
            return;
        }
        shown = true;
        StandIn.post(() -> {
            listener.onAdOpened(this);
            listener.onAdImpression(this);
            listener.onAdClosed(this);
        });
    }

    @Override
    public String toString() {
        return "InterstitialAd(" + adSpaceId + ", " + StandIn.creativeId(adSpaceId) + ")";
    }
}
