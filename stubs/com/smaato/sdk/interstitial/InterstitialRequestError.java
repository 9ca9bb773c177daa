// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.interstitial;

public final class InterstitialRequestError {
    private final InterstitialError error;
    private final String adSpaceId;

    InterstitialRequestError(InterstitialError error, String adSpaceId) {
        this.error = error;
        this.adSpaceId = adSpaceId;
    }

    public InterstitialError getInterstitialError() {
        return error;
    }

    @Override
    public String toString() {
        return error + " (" + adSpaceId + ")";
    }
}
