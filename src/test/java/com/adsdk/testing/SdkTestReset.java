package com.adsdk.testing;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.core.AdMobSdkManager;
import com.adsdk.core.AdSdkManager;
import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinStandIn;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prilaren.amazon.adapter.OxApsManager;

import java.lang.reflect.Field;

import standin.StandIn;

/**
 * Tests share one JVM, so the SDK's singletons and the stand-ins' settings are reset before each.
 */
public final class SdkTestReset {

    private SdkTestReset() {
    }

    public static void resetAll() {
        StandIn.reset();
        AppLovinStandIn.reset();
        GmaStandIn.reset();
        FirebaseRemoteConfig.reset();
        FirebaseAnalytics.reset();
        clearInstance(OxAdSdkManager.class);
        clearInstance(AdSdkManager.class);
        clearInstance(AdMobSdkManager.class);
        AdRegistration.reset();
        clearApsStarted();
    }

    /** OxApsManager (a Kotlin object) keeps in a static flag that APS was started with an app id. */
    private static void clearApsStarted() {
        try {
            Field field = OxApsManager.class.getDeclaredField("sAppIdSet");
            field.setAccessible(true);
            field.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops a singleton held in a static field named "instance", so the next getInstance builds a new one. */
    public static void clearInstance(Class<?> type) {
        try {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
