// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.interstitial;

import android.util.Log;

import standin.StandIn;

public final class Interstitial {
    private Interstitial() {
    }

    /**
     * Each mediation setter here only logs; the SDK keeps the value for its ad requests.
     */
    public static void setMediationAdapterVersion(String version) {
        Log.d("StandIn-Smaato", "mediationAdapterVersion=" + version);
    }

    public static void setMediationNetworkSDKVersion(String version) {
        Log.d("StandIn-Smaato", "mediationNetworkSDKVersion=" + version);
    }

    public static void setMediation(boolean mediation) {
        Log.d("StandIn-Smaato", "mediation=" + mediation);
    }

    public static void setMediationNetworkName(String name) {
        Log.d("StandIn-Smaato", "mediationNetworkName=" + name);
    }

    public static void loadAd(String adSpaceId, EventListener listener) {
        StandIn.post(() -> {
            if (StandIn.isInvalid(adSpaceId)) {
                listener.onAdFailedToLoad(new InterstitialRequestError(InterstitialError.INVALID_REQUEST, adSpaceId));
            } else if (StandIn.isNoFill(adSpaceId)) {
                listener.onAdFailedToLoad(new InterstitialRequestError(InterstitialError.NO_AD_AVAILABLE, adSpaceId));
            } else {
                listener.onAdLoaded(new InterstitialAd(adSpaceId, listener));
            }
        });
    }
}
