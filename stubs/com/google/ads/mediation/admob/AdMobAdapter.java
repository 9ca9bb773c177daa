// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.ads.mediation.admob;

/** Only its class literal is used, as the key of a request's network extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
