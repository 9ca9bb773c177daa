/*
 * Hands the user's GDPR consent to the Unity Ads adapter's util by reflection when that class is
 * present. The lazily created shared instance looks the class up once, and setGdprConsent reads
 * the class's static INSTANCE and invokes setUnityAdsGdprConsent on it. Reflection failures are
 * logged instead of thrown.
 */
package com.adsdk.core;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bridge to the optional Unity Ads adapter: hands the user's consent to its GDPR util by
 * reflection. Does nothing when the adapter is not available.
 */
public class UnityGdprBridge {

    /**
     * Stays null when the lookup fails, so setGdprConsent does nothing.
     */
    public Class adapterClass;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public volatile static UnityGdprBridge instance;

    public UnityGdprBridge() {
        try {
            adapterClass = Class.forName("com.prilaren.unity.adapter.OxUnitAdsGdprUtil");
        } catch (ClassNotFoundException e) {
            AdLogger.logDebug("OxUnitAdsGdprUtil not found");
        }
    }

    public static UnityGdprBridge getInstance() {
        if (instance == null) {
            synchronized (UnityGdprBridge.class) {
                // Checked again under the lock so two racing threads build only one instance.
                if (instance == null) {
                    instance = new UnityGdprBridge();
                }
            }
        }
        return instance;
    }

    public void setGdprConsent(Context context, boolean consent) {
        if (adapterClass == null) {
            return;
        }
        try {
            Field field = adapterClass.getField("INSTANCE");
            // INSTANCE is a static field, hence get(null).
            Object target = field.get(null);

            Method method = adapterClass.getDeclaredMethod("setUnityAdsGdprConsent", Context.class, boolean.class);
            method.invoke(target, context, consent);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLogger.logError("Internal error in OxUnitAdsGdprUtil:" + e);
        }
    }
}
