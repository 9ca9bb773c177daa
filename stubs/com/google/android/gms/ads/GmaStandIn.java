// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
// Settings and records of this stand-in that tests read or set; not part of the SDK's API.
package com.google.android.gms.ads;

import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Function;

import standin.StandIn;

public final class GmaStandIn {
    public static final String TAG = "GmaStandIn";
    public static final String DOMAIN = "com.google.android.gms.ads";

    /** Last value given to MobileAds.setAppMuted / setAppVolume; null until set. */
    public static Boolean appMuted;
    public static Float appVolume;
    public static int adInspectorOpens;
    public static int webViewsRegistered;
    /** The request of the last load of any format. */
    public static AdRequest lastRequest;
    /** The reward that rewarded and rewarded interstitial ads give. */
    public static String rewardType = "reward";
    public static int rewardAmount = 1;
    /** An AdLoader set up for both native ads and ad views fills with a view unless this is true. */
    public static boolean loaderPrefersNative;
    /** When true, a shown full-screen ad reports a click after its impression. */
    public static boolean clickOnShow;

    private GmaStandIn() {
    }

    public static void reset() {
        appMuted = null;
        appVolume = null;
        adInspectorOpens = 0;
        webViewsRegistered = 0;
        lastRequest = null;
        rewardType = "reward";
        rewardAmount = 1;
        loaderPrefersNative = false;
        clickOnShow = false;
        MobileAds.resetStandIn();
    }

    /** Null when a load of this ad unit id fills, else the error the SDK answers. */
    public static LoadAdError loadError(String adUnitId) {
        if (StandIn.isInvalid(adUnitId)) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id.", DOMAIN, null);
        }
        if (StandIn.isNoFill(adUnitId)) {
            return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", DOMAIN, null);
        }
        return null;
    }

    /** Posts the load's answer: an ad made by make, or the load error. */
    public static <T> void load(String adUnitId, AdRequest request, AdLoadCallback<T> callback,
                                Function<String, T> make) {
        lastRequest = request;
        StandIn.post(() -> {
            LoadAdError error = loadError(adUnitId);
            Log.d(TAG, "load " + adUnitId + (error == null ? " filled" : " failed: " + error.getMessage()));
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(make.apply(adUnitId));
            }
        });
    }

    public static AdValue adValue() {
        return new AdValue(precisionType(StandIn.precision), Math.round(StandIn.revenue * 1_000_000d));
    }

    public static RewardItem rewardItem() {
        final String type = rewardType;
        final int amount = rewardAmount;
        return new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    private static int precisionType(String precision) {
        if (precision == null) {
            return 0;
        }
        switch (precision.toLowerCase()) {
            case "estimated":
                return 1;
            case "publisher_defined":
            case "publisher_provided":
                return 2;
            case "exact":
            case "precise":
                return 3;
            default:
                return 0;
        }
    }
}
