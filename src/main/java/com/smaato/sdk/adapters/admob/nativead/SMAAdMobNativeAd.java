/*
 * Loads a Smaato native ad and reports it to Google Mobile Ads mediation through an
 * AdMobUnifiedAdMapper built from the renderer. The load is tied to a LifecycleAdapter, which is
 * resumed on each impression and destroyed by onDestroy. Impressions that arrive before the mapper
 * runs the callback passed to it are held in the impressed flag. They are reported once, on the
 * main thread, when that callback runs; later impressions are reported at once. Load failure and
 * expiry go to the load callback, while clicks and impressions go to the callback AdMob returns on
 * success.
 */
package com.smaato.sdk.adapters.admob.nativead;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.smaato.sdk.core.lifecycle.LifecycleAdapter;
import com.smaato.sdk.core.util.HandlerCompat;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.nativead.NativeAd;
import com.smaato.sdk.nativead.NativeAdError;
import com.smaato.sdk.nativead.NativeAdRenderer;
import com.smaato.sdk.nativead.NativeAdRequest;
import com.smaato.sdk.ng.utils.Logger;

public class SMAAdMobNativeAd implements NativeAd.Listener {

    private static final String TAG = SMAAdMobNativeAd.class.getSimpleName();

    /**
     * Main-looper handler, used only to post the deferred impression report.
     */
    private final Handler handler;
    private final LifecycleAdapter lifecycle;

    @Nullable
    private MediationAdCallback mediationAdCallback;
    @Nullable
    private MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> mediationAdLoadCallback;

    /**
     * True until the mapper's callback runs; while it is true, impressions are only recorded.
     */
    private boolean deferImpressionReport = true;
    private boolean impressed = false;

    public SMAAdMobNativeAd() {
        this.handler = HandlerCompat.create(Looper.getMainLooper());
        this.lifecycle = new LifecycleAdapter(this);
    }

    public void loadAd(@NonNull final String adSpaceId,
                       final boolean shouldReturnUrlsForImageAssets,
                       final MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {

        this.mediationAdLoadCallback = callback;

        final NativeAdRequest nativeAdRequest = NativeAdRequest.builder()
                .adSpaceId(adSpaceId)
                .mediationAdapterVersion("25.4.0")
                .mediationNetworkSdkVersion("25.4.0")
                .mediationNetworkName("SMAAdMobSmaatoNativeAdapter")
                .shouldReturnUrlsForImageAssets(shouldReturnUrlsForImageAssets)
                .build();

        NativeAd.loadAd(lifecycle, nativeAdRequest, this);
    }

    @Override
    public void onAdLoaded(
            @NonNull NativeAd nativeAd,
            @NonNull NativeAdRenderer nativeAdRenderer) {
        Objects.onNotNull(mediationAdLoadCallback, callback -> {
            // The returned callback is stored for click and impression reports. The lambda handed
            // to the mapper ends deferral and, if an impression has already come, posts one report
            // to the main thread.
            mediationAdCallback = callback.onSuccess(new AdMobUnifiedAdMapper(
                    nativeAdRenderer, () -> {
                deferImpressionReport = false;
                if (impressed) {
                    handler.post(() -> Objects.onNotNull(mediationAdCallback, MediationAdCallback::reportAdImpression));
                }
            }));
        });
    }

    @Override
    public void onAdFailedToLoad(@NonNull NativeAd nativeAd, @NonNull NativeAdError error) {
        Objects.onNotNull(mediationAdLoadCallback, callback -> {
            callback.onFailure(createAdError(error, "NativeAd failed to load."));
        });
        logWarning("NativeAd failed to load.");
    }

    @Override
    public void onAdImpressed(@NonNull NativeAd nativeAd) {
        lifecycle.onResume();
        // Before deferral ends only the flag is set, so several early impressions still yield a
        // single report.
        if (deferImpressionReport) {
            impressed = true;
        } else {
            Objects.onNotNull(mediationAdCallback, MediationAdCallback::reportAdImpression);
        }
    }

    @Override
    public void onAdClicked(@NonNull NativeAd nativeAd) {
        Log.d(TAG, "Smaato native ad clicked.");
        Objects.onNotNull(mediationAdCallback, MediationAdCallback::reportAdClicked);
    }

    @Override
    public void onTtlExpired(@NonNull NativeAd nativeAd) {
        Objects.onNotNull(mediationAdLoadCallback, callback -> {
            // Expiry has no error of its own and is reported as an internal error.
            callback.onFailure(createAdError(NativeAdError.INTERNAL_ERROR, "NativeAd expired."));
        });
        logWarning("NativeAd expired.");
    }

    /**
     * Destroys the lifecycle and drops both callbacks, so later events have no callback to report
     * to.
     */
    public void onDestroy() {
        lifecycle.onDestroy();
        mediationAdCallback = null;
        mediationAdLoadCallback = null;
    }

    /**
     * INVALID_REQUEST and NETWORK_ERROR map to the matching AdRequest codes; every other value
     * becomes internal error, always with the domain com.smaato.android.sdk.
     */
    private AdError createAdError(@NonNull final NativeAdError nativeAdError, @NonNull final String errorMessage) {
        switch (nativeAdError) {
            case INVALID_REQUEST:
                return new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, errorMessage, "com.smaato.android.sdk");
            case NETWORK_ERROR:
                return new AdError(AdRequest.ERROR_CODE_NETWORK_ERROR, errorMessage, "com.smaato.android.sdk");
            case INTERNAL_ERROR:
            default:
                return new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, errorMessage, "com.smaato.android.sdk");
        }
    }

    private static void logWarning(String message) {
        Logger.w("ADMOB", message);
    }
}
