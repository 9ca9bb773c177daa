// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
