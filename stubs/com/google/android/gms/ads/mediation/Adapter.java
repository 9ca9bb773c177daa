// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.VersionInfo;

import java.util.List;

import standin.StandIn;

/** No mediation host runs here: tests call an adapter's methods themselves. */
public abstract class Adapter {
    public Adapter() {
    }

    public abstract void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback,
                                    List<MediationConfiguration> mediationConfigurations);

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();

    /**
     * Only banner, interstitial, native and rewarded loads have defaults here, while the SDK's
     * Adapter also has them for formats such as app open and rewarded interstitial ads.
     */
    public void loadBannerAd(MediationBannerAdConfiguration configuration,
                             MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        unsupported("banner", callback);
    }

    public void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
                                   MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        unsupported("interstitial", callback);
    }

    public void loadNativeAd(MediationNativeAdConfiguration configuration,
                             MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {
        unsupported("native", callback);
    }

    public void loadRewardedAd(MediationRewardedAdConfiguration configuration,
                               MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        unsupported("rewarded", callback);
    }

    private void unsupported(String format, MediationAdLoadCallback<?, ?> callback) {
        String message = getClass().getSimpleName() + " does not support " + format + " ads.";
        StandIn.post(() -> callback.onFailure(
                new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, message, GmaStandIn.DOMAIN)));
    }
}
