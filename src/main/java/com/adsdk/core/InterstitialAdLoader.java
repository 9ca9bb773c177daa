/*
 * Bridges one AdMob interstitial into a mediation host. loadAd reads the ad unit id and starts an
 * asynchronous load. On success it keeps the ad, attaches the full-screen forwarder, reports the
 * adapter to the host and keeps the event callback the host returns. showAd relies on that earlier
 * success, since interstitialAd is set only in onAdLoaded.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

/**
 * Loads the AdMob interstitial whose ad unit id is the mediation "parameter" and hands it to the
 * mediation host, which shows it through showAd. Show events go to the callback the host returns.
 */
public class InterstitialAdLoader implements MediationInterstitialAd {
    private static final String TAG = "InterstitialAdLoader";

    /**
     * Supplies the context for the load and the server parameters that hold the ad unit id.
     */
    private final MediationInterstitialAdConfiguration adConfiguration;
    /**
     * onSuccess returns the host's event callback; onFailure receives the load error unchanged.
     */
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback;
    private InterstitialAd interstitialAd;
    /**
     * Stays null until a load succeeds, which is why every forwarder and showAd check it first.
     */
    private MediationInterstitialAdCallback interstitialAdCallback;

    public InterstitialAdLoader(MediationInterstitialAdConfiguration adConfiguration,
                                MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
    }

    public void loadAd() {
        // Bundle.getString gives null when the "parameter" key is absent, and that null is passed
        // to load as is.
        final String adUnitId = adConfiguration.getServerParameters().getString("parameter");
        Log.d(TAG, "loadAd " + adUnitId);
        InterstitialAd.load(adConfiguration.getContext(), adUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        // Attached before success is reported, so the ad already forwards its
                        // events by the time the host can first call showAd.
                        interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                        // The returned callback is kept because all later show, click and
                        // impression events are sent to it.
                        interstitialAdCallback = loadCallback.onSuccess(InterstitialAdLoader.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, "onAdFailedToLoad " + loadAdError);
                        // On failure interstitialAd stays null and no event callback is obtained.
                        loadCallback.onFailure(loadAdError);
                    }
                });
    }

    /** Showing needs an Activity; any other Context is a show failure. */
    @Override
    public void showAd(@NonNull Context context) {
        // Only an Activity can show the ad; an Activity context goes straight to the loaded ad.
        if (context instanceof Activity) {
            interstitialAd.show((Activity) context);
        } else if (interstitialAdCallback != null) {
            // A non-Activity context is reported as an invalid-request show failure, and only if
            // the host callback exists; otherwise nothing is reported.
            interstitialAdCallback.onAdFailedToShow(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "An interstitial ad needs an Activity to show.", "com.adsdk.core"));
        }
    }

    /**
     * Maps each Google full-screen event one-to-one onto the host callback, dropping it while no
     * callback has been returned yet.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.onAdOpened();
            }
        }

        @Override
        public void onAdImpression() {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.reportAdImpression();
            }
        }

        @Override
        public void onAdClicked() {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.reportAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.onAdFailedToShow(adError);
            }
        }
    };
}
