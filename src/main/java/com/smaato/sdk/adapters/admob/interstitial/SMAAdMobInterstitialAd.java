/*
 * Forwards a Smaato interstitial load and its later events to Google Mobile Ads mediation
 * callbacks. loadAd keeps the load callback, sets mediation details on the Interstitial class and
 * starts the load with this object as listener. A successful load hands AdMob a
 * MediationInterstitialAd whose showAd shows the loaded ad, and keeps the event callback that
 * AdMob returns. Open, close, click and impression events go to that event callback, while load
 * failures, errors and expiry go to the load callback. onDestroy clears both callbacks, after
 * which events are dropped.
 */
package com.smaato.sdk.adapters.admob.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.smaato.sdk.adapters.admob.SMAAdError;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

public class SMAAdMobInterstitialAd implements EventListener {
    private static final String TAG = SMAAdMobInterstitialAd.class.getSimpleName();

    /**
     * Set by loadAd; it receives the success and every failure.
     */
    private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback;
    /**
     * Null until onAdLoaded gets it back from onSuccess, so open, close, click and impression
     * events before that are not forwarded.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;

    public SMAAdMobInterstitialAd() {
        super();
    }

    public void loadAd(@NonNull final String adSpaceId,
                       @NonNull final String mediationNetworkName,
                       @NonNull final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        Log.d(TAG, "Load Smaato interstitial ad...");

        this.mediationAdLoadCallback = mediationAdLoadCallback;

        // These are static settings on the Interstitial class, written before loadAd starts the
        // request.
        Interstitial.setMediationAdapterVersion("25.4.0");
        Interstitial.setMediationNetworkSDKVersion("25.4.0");
        Interstitial.setMediation(true);
        Interstitial.setMediationNetworkName("SMAAdMobSmaatoInterstitialAdapter");
        Interstitial.loadAd(adSpaceId, this);
    }

    @Override
    public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
        Log.d(TAG, "Smaato interstitial ad loaded.");
        if (mediationAdLoadCallback != null) {
            // onSuccess returns the callback for later show-time events, which is stored so those
            // events can be forwarded.
            mediationInterstitialAdCallback = mediationAdLoadCallback.onSuccess(new MediationInterstitialAd() {
                @Override
                public void showAd(@NonNull final Context activityContext) {
                    // Showing needs an Activity. Any other context is reported as an
                    // invalid-request failure through the load callback, and nothing is shown.
                    if (activityContext instanceof Activity) {
                        final Activity activity = (Activity) activityContext;
                        interstitialAd.showAd(activity);
                    } else {
                        final String message = "Failed to show Smaato Interstitial ad due to not initialised interstitialAd and/or activity objects";
                        Log.e(TAG, message);
                        mediationAdLoadCallback.onFailure(SMAAdError.createInvalidRequestError(message));
                    }
                }
            });
        }
    }

    @Override
    public void onAdFailedToLoad(@NonNull final InterstitialRequestError interstitialRequestError) {
        final String message = "Smaato interstitial ad failed to load. Error: " + interstitialRequestError.getInterstitialError().toString();
        Log.d(TAG, message);
        if (mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onFailure(create(interstitialRequestError.getInterstitialError(), message));
        }
    }

    /**
     * Errors after loading are also reported as load failures, mapped the same way as in
     * onAdFailedToLoad.
     */
    @Override
    public void onAdError(@NonNull final InterstitialAd interstitialAd, @NonNull final InterstitialError interstitialError) {
        final String message = "Smaato interstitial ad failed to load. Error: " + interstitialError.toString();
        Log.d(TAG, message);
        if (mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onFailure(create(interstitialError, message));
        }
    }

    @Override
    public void onAdOpened(@NonNull final InterstitialAd interstitialAd) {
        Log.d(TAG, "Smaato interstitial ad opened.");
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.onAdOpened();
        }
    }

    @Override
    public void onAdClosed(@NonNull final InterstitialAd interstitialAd) {
        Log.d(TAG, "Smaato interstitial ad closed.");
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.onAdClosed();
        }
    }

    @Override
    public void onAdClicked(@NonNull final InterstitialAd interstitialAd) {
        Log.d(TAG, "Smaato interstitial ad clicked.");
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.reportAdClicked();
        }
    }

    @Override
    public void onAdImpression(@NonNull final InterstitialAd interstitialAd) {
        Log.d(TAG, "Smaato interstitial ad impressed.");
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.reportAdImpression();
        }
    }

    /**
     * An expired ad is reported as an invalid-request failure, not as a mapped interstitial error.
     */
    @Override
    public void onAdTTLExpired(@NonNull final InterstitialAd interstitialAd) {
        Log.d(TAG, "Smaato interstitial ad expired.");
        if (mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onFailure(SMAAdError.createInvalidRequestError("Smaato interstitial ad expired."));
        }
    }

    /**
     * Drops both callbacks so later Smaato events no longer reach AdMob; each handler checks for
     * null first.
     */
    public void onDestroy() {
        mediationAdLoadCallback = null;
        mediationInterstitialAdCallback = null;
    }

    /**
     * Maps Smaato errors to AdRequest codes. INTERNAL_ERROR and AD_UNLOADED become internal error,
     * INVALID_REQUEST and NETWORK_ERROR keep their meaning, and NO_AD_AVAILABLE and any other
     * value become no fill. The error domain is always com.smaato.android.sdk.
     */
    private AdError create(@NonNull final InterstitialError interstitialError, @NonNull final String errorMessage) {
        switch (interstitialError) {
            case INTERNAL_ERROR:
                return new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, errorMessage, "com.smaato.android.sdk");
            case INVALID_REQUEST:
                return new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, errorMessage, "com.smaato.android.sdk");
            case NETWORK_ERROR:
                return new AdError(AdRequest.ERROR_CODE_NETWORK_ERROR, errorMessage, "com.smaato.android.sdk");
            case NO_AD_AVAILABLE:
                return new AdError(AdRequest.ERROR_CODE_NO_FILL, errorMessage, "com.smaato.android.sdk");
            case AD_UNLOADED:
                return new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, errorMessage, "com.smaato.android.sdk");
            default:
                return new AdError(AdRequest.ERROR_CODE_NO_FILL, errorMessage, "com.smaato.android.sdk");
        }
    }
}
