/*
 * Bridges one AdMob native ad into a mediation host. loadAd builds an AdLoader whose native-ad
 * handler keeps the ad, turns it into a mapper and passes that to the host, storing the event
 * callback the host returns. The same loader's AdListener forwards the load failure and later
 * impression, click, open and close events to that callback. The mapper copies the ad's assets and
 * leaves impression and click recording to the loaded ad, which works once the host's views are
 * bound to it in trackViews.
 */
package com.adsdk.core;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdAssetNames;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Map;

/**
 * Loads the AdMob native ad whose ad unit id is the mediation "parameter" and hands its assets to
 * the mediation host in a UnifiedNativeAdMapper. The host renders the mapped ad and hands its views
 * to the loaded ad; the loaded ad's events go to the callback the host returns.
 */
public class NativeAdLoader {
    private static final String TAG = "NativeAdLoader";

    /**
     * Provides the context and server parameters; the "parameter" value is the ad unit id.
     */
    private final MediationNativeAdConfiguration adConfiguration;
    /**
     * onSuccess takes the mapper and returns the event callback; onFailure gets the load error.
     */
    private final MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> loadCallback;
    private NativeAd nativeAd;
    /**
     * Null until the native ad has loaded, so the AdListener forwarders skip any event that
     * arrives before the host answers.
     */
    private MediationNativeAdCallback nativeAdCallback;

    public NativeAdLoader(MediationNativeAdConfiguration adConfiguration,
                          MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
    }

    public void loadAd() {
        // A missing "parameter" key gives a null ad unit id, which is passed to the builder
        // unchanged.
        final String adUnitId = adConfiguration.getServerParameters().getString("parameter");
        Log.d(TAG, "loadAd " + adUnitId);
        final AdLoader adLoader = new AdLoader.Builder(adConfiguration.getContext(), adUnitId)
                .forNativeAd(ad -> {
                    nativeAd = ad;
                    // The mapper is built from the freshly loaded ad, and the callback the host
                    // returns becomes the target of every later AdListener event.
                    nativeAdCallback = loadCallback.onSuccess(toMapper(ad));
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, "onAdFailedToLoad " + loadAdError);
                        // The failure goes to the host unchanged; no mapper is built and
                        // nativeAdCallback stays null.
                        loadCallback.onFailure(loadAdError);
                    }

                    @Override
                    public void onAdImpression() {
                        if (nativeAdCallback != null) {
                            nativeAdCallback.reportAdImpression();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (nativeAdCallback != null) {
                            nativeAdCallback.reportAdClicked();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (nativeAdCallback != null) {
                            nativeAdCallback.onAdOpened();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (nativeAdCallback != null) {
                            nativeAdCallback.onAdClosed();
                        }
                    }
                })
                .build();
        // Sends a default AdRequest; results arrive through the handlers registered on the builder
        // above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Static, so the only state the mapper keeps is the ad captured in its trackViews override.
     */
    private static UnifiedNativeAdMapper toMapper(NativeAd ad) {
        // The host's views go to the loaded ad, which records the impression and the clicks that
        // its AdListener forwards.
        final UnifiedNativeAdMapper mapper = new UnifiedNativeAdMapper() {
            @Override
            public void trackViews(View containerView, Map<String, View> clickableAssetViews,
                                   Map<String, View> nonClickableAssetViews) {
                // Views are bound only when the host's container is a NativeAdView; any other
                // container is left alone, so the loaded ad never receives its views.
                if (containerView instanceof NativeAdView) {
                    final NativeAdView adView = (NativeAdView) containerView;
                    // Map.get gives null for an asset the host did not register, and that null is
                    // what the setter receives.
                    adView.setHeadlineView(clickableAssetViews.get(NativeAdAssetNames.ASSET_HEADLINE));
                    adView.setBodyView(clickableAssetViews.get(NativeAdAssetNames.ASSET_BODY));
                    adView.setCallToActionView(clickableAssetViews.get(NativeAdAssetNames.ASSET_CALL_TO_ACTION));
                    adView.setIconView(clickableAssetViews.get(NativeAdAssetNames.ASSET_ICON));
                    // Binds the ad after its asset views are set, so the ad can record the
                    // impression and clicks that its AdListener later forwards.
                    adView.setNativeAd(ad);
                }
            }
        };
        // Assets are copied once, so the mapper reflects the ad as it was when it loaded.
        mapper.setHeadline(ad.getHeadline());
        mapper.setBody(ad.getBody());
        mapper.setCallToAction(ad.getCallToAction());
        mapper.setAdvertiser(ad.getAdvertiser());
        mapper.setStarRating(ad.getStarRating());
        mapper.setIcon(ad.getIcon());
        mapper.setImages(ad.getImages());
        // With both overrides on, the host does not record impressions or clicks itself; they come
        // only from the AdListener forwarders in loadAd.
        mapper.setOverrideImpressionRecording(true);
        mapper.setOverrideClickHandling(true);
        return mapper;
    }
}
