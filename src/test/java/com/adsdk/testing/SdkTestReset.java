package com.adsdk.testing;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.core.AdMobSdkManager;
import com.adsdk.core.AdSdkManager;
import com.applovin.sdk.AppLovinStandIn;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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
        clearInstance(OxAdSdkManager.class);
        clearInstance(AdSdkManager.class);
        clearInstance(AdMobSdkManager.class);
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
