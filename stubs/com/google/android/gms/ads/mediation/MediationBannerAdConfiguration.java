// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {
    private final AdSize adSize;

    public MediationBannerAdConfiguration(Context context, Bundle serverParameters, boolean testRequest, AdSize adSize) {
        super(context, serverParameters, testRequest);
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
