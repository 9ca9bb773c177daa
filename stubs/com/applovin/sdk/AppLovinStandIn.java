// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.sdk;

import android.app.ActivityThread;
import android.content.Context;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

/** Settings of the AppLovin stand-in that tests set; not part of the SDK. */
public final class AppLovinStandIn {
    /** Geography that initialize() reports; UNKNOWN until a test sets it. */
    public static AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
    public static String countryCode = "";
    /** MaxRewardedAd.getInstance keeps one ad per ad unit id here until it is destroyed. */
    public static final Map<String, MaxRewardedAd> rewardedAds = new HashMap<>();
    /** When true, a shown full-screen ad reports a click between displayed and hidden. */
    public static boolean clickOnShow;

    static Context context;

    private AppLovinStandIn() {
    }

    /** The running application, else the context the SDK was last given. */
    public static Context context() {
        Context app = ActivityThread.currentApplication();
        return app != null ? app : context;
    }

    /** Null when a load fills; else the error the load answers. */
    public static MaxError loadError(String adUnitId) {
        if (StandIn.isInvalid(adUnitId)) {
            return new MaxError(MaxError.INVALID_REQUEST, "Invalid ad unit id");
        }
        if (StandIn.isNoFill(adUnitId)) {
            return new MaxError(MaxError.NO_FILL, "No fill");
        }
        return null;
    }

    public static void reset() {
        geography = AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
        countryCode = "";
        synchronized (rewardedAds) {
            rewardedAds.clear();
        }
        context = null;
        clickOnShow = false;
        AppLovinSdk.instance = null;
        AppLovinPrivacySettings.hasUserConsent = false;
    }
}
