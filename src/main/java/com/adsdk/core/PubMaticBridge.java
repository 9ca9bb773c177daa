/*
 * Drives an optional adapter class through reflection. A lazily created singleton looks the class
 * up by name once, in its constructor. initAdapter and the three invoke methods each fetch the
 * class's public static INSTANCE and call a named method on it with the given arguments. If the
 * class was not found, those methods return at once. Reflection failures, and exceptions thrown by
 * the adapter method itself (wrapped in InvocationTargetException), are logged and not rethrown.
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bridge class for integrating the optional PubMatic adapter.
 * Uses reflection to delegate banner, interstitial, and rewarded ad test mode configuration to the optional adapter library.
 * Does nothing when the adapter is not available.
 * Singleton pattern with lazy initialization using reflection for optional dependency handling.
 */
public class PubMaticBridge {

    /**
     * Null when the adapter class is absent; every call-through method checks it first.
     */
    public Class adapterClass;
    public volatile static PubMaticBridge instance;

    public PubMaticBridge() {
        try {
            // Looked up only here, and the singleton is cached, so an adapter missing at first use
            // stays ignored for the life of the process.
            adapterClass = Class.forName("com.prilaren.pubmatic.adapter.PubMaticManager");
        } catch (ClassNotFoundException e) {
            AdLogger.logDebug("PubMaticManager not found");
        }
    }

    /**
     * Get singleton instance with reflection-based lazy initialization.
     *
     * @return PubMaticBridge instance
     */
    public static PubMaticBridge getInstance() {
        // Double-checked locking on the volatile field, so concurrent first callers share one
        // bridge and one class lookup.
        if (instance == null) {
            synchronized (PubMaticBridge.class) {
                if (instance == null) {
                    instance = new PubMaticBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Same as invokeBannerTest.
     */
    public void setBannerTest(MaxAdView maxAdView, boolean isTest) {
        invokeBannerTest(maxAdView, isTest);
    }

    /**
     * Initialize the PubMatic adapter with context.
     *
     * @param context Application context
     */
    public void initAdapter(Context context) {
        if (adapterClass == null) {
            return;
        }
        try {
            // INSTANCE must be a public static field: getField sees only public members, and
            // get(null) reads only static ones.
            Field field = adapterClass.getField("INSTANCE");
            Object target = field.get(null);

            // getDeclaredMethod matches only methods declared on the adapter class with exactly
            // these parameter types, so an inherited init or one taking a Context subtype is not
            // found.
            Method method = adapterClass.getDeclaredMethod("init", Context.class);
            method.invoke(target, context);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLogger.logError("Internal error in PubMaticManager:" + e);
        }
    }

    public void invokeBannerTest(MaxAdView maxAdView, boolean isTest) {
        if (adapterClass == null) {
            return;
        }
        try {
            Field field = adapterClass.getField("INSTANCE");
            Object target = field.get(null);

            // boolean.class is the primitive type, so the adapter's method must take boolean, not
            // Boolean.
            Method method = adapterClass.getDeclaredMethod("enableBannerTest", MaxAdView.class, boolean.class);
            method.invoke(target, maxAdView, isTest);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLogger.logError("Internal error in PubMaticManager:" + e);
        }

    }

    public void invokeInterstitialTest(MaxInterstitialAd maxInterstitialAd, boolean isTest) {
        if (adapterClass == null) {
            return;
        }
        try {
            Field field = adapterClass.getField("INSTANCE");
            Object target = field.get(null);

            Method method = adapterClass.getDeclaredMethod("enableInterstitialTest", MaxInterstitialAd.class, boolean.class);

            method.invoke(target, maxInterstitialAd, isTest);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLogger.logError("Internal error in PubMaticManager:" + e);
        }

    }
    public void invokeRewardedTest(MaxRewardedAd ad,boolean isTest) {
        if (adapterClass == null) {
            return;
        }
        try {
            Field field = adapterClass.getField("INSTANCE");
            Object target = field.get(null);

            Method method = adapterClass.getDeclaredMethod("enableRewardedTest", MaxRewardedAd.class, boolean.class);
            method.invoke(target, ad, isTest);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLogger.logError("Internal error in PubMaticManager:" + e);
        }
    }
}
