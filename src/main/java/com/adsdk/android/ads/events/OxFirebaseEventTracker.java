/*
 * Singleton bridge to the Firebase plugin for events, ad impressions and user properties; each
 * method adds OxAdSdkManager's current context, so callers pass only the payload.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.core.AdLogger;
import com.prilaren.firebase.plugin.OxFirebasePlugin;

/**
 * Forwards every call to OxFirebasePlugin.INSTANCE with the SDK's context and catches Throwable,
 * so a missing or failing Firebase is logged instead of reaching the caller.
 */
public class OxFirebaseEventTracker {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built object.
     */
    private volatile static OxFirebaseEventTracker instance;

    private OxFirebaseEventTracker() {
    }

    public static OxFirebaseEventTracker getInstance() {
        // Double-checked: the lock is taken only while the instance is still null.
        if (instance == null) {
            synchronized (OxFirebaseEventTracker.class) {
                if (instance == null) {
                    instance = new OxFirebaseEventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(String eventName, Bundle params) {
        try {
            OxFirebasePlugin.INSTANCE.trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, params);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in FirebaseEventTracker:" + error);
        }
    }

    public void logFirebaseAdImp(Bundle params) {
        try {
            OxFirebasePlugin.INSTANCE.logFirebaseAdImp(OxAdSdkManager.getInstance().getContext(), params);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in FirebaseEventTracker:" + error);
        }
    }

    /**
     * Key and value are passed on unchanged.
     */
    public void setUserProperty(String key, String value) {
        try {
            OxFirebasePlugin.INSTANCE.setUserProperty(OxAdSdkManager.getInstance().getContext(), key, value);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in FirebaseEventTracker:" + error);
        }
    }
}
