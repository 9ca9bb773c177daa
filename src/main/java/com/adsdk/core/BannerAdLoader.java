/*
 * Bridges an AdMob AdView into a custom-event banner. The host builds the loader with its
 * configuration and load callback, then calls loadAd, which creates the view and requests it. The
 * AdListener turns AdMob's outcome into the host's onSuccess or onFailure. It forwards
 * impressions, clicks, opens and closes to the callback that onSuccess returned.
 */
package com.adsdk.core;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

/**
 * Loads the AdMob banner whose ad unit id is the mediation "parameter", at the requested size, and
 * hands it to the mediation host as its view. Later banner events go to the callback the host returns.
 */
public class BannerAdLoader implements MediationBannerAd {
    private static final String TAG = "BannerAdLoader";

    private final MediationBannerAdConfiguration adConfiguration;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> loadCallback;
    /**
     * Null until loadAd runs, and getView returns this field as it is.
     */
    private AdView adView;
    /**
     * Set only in onAdLoaded. Each forwarder checks it, so events that arrive before a successful
     * load, or after a failure, are dropped.
     */
    private MediationBannerAdCallback bannerAdCallback;

    public BannerAdLoader(MediationBannerAdConfiguration adConfiguration,
                          MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
    }

    public void loadAd() {
        // Bundle.getString gives null when the "parameter" key is absent, and that null is then
        // set as the ad unit id.
        final String adUnitId = adConfiguration.getServerParameters().getString("parameter");
        Log.d(TAG, "loadAd " + adUnitId);
        adView = new AdView(adConfiguration.getContext());
        adView.setAdSize(adConfiguration.getAdSize());
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // onSuccess hands this loader to the host. The callback it returns is kept for the
                // impression, click, open and close events that follow.
                bannerAdCallback = loadCallback.onSuccess(BannerAdLoader.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d(TAG, "onAdFailedToLoad " + loadAdError);
                loadCallback.onFailure(loadAdError);
            }

            @Override
            public void onAdImpression() {
                if (bannerAdCallback != null) {
                    bannerAdCallback.reportAdImpression();
                }
            }

            @Override
            public void onAdClicked() {
                if (bannerAdCallback != null) {
                    bannerAdCallback.reportAdClicked();
                }
            }

            @Override
            public void onAdOpened() {
                if (bannerAdCallback != null) {
                    bannerAdCallback.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (bannerAdCallback != null) {
                    bannerAdCallback.onAdClosed();
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    @NonNull
    @Override
    public View getView() {
        return adView;
    }
}
