/*
 * Process-wide singleton over the Adjust plugin for sending events and reading attribution;
 * callers reach it through getInstance and need no error handling of their own.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.core.AdLogger;
import com.adsdk.oxadjustplugin.OxAdjustPlugin;

/**
 * Forwards every call to OxAdjustPlugin.INSTANCE and catches Throwable, so a missing or failing
 * Adjust is logged instead of reaching the caller; the attribution getters then answer "".
 */
public class OxAdjustEventTracker {

    /**
     * Volatile so a thread that skips the lock still sees a fully built instance.
     */
    private volatile static OxAdjustEventTracker instance;

    private OxAdjustEventTracker() {
    }

    public static OxAdjustEventTracker getInstance() {
        // The outer check skips locking once the instance exists; the inner one stops two racing
        // threads from each creating one.
        if (instance == null) {
            synchronized (OxAdjustEventTracker.class) {
                if (instance == null) {
                    instance = new OxAdjustEventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(String eventName, Bundle params) {
        try {
            OxAdjustPlugin.INSTANCE.trackEvent(eventName, params);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in AdjustEventTracker:" + error);
        }
    }

    public String getNetworkByAttribution() {
        try {
            return OxAdjustPlugin.INSTANCE.getNetworkByAttribution();
        } catch (Throwable error) {
            AdLogger.logError("Internal error in AdjustEventTracker:" + error);
        }
        // Reached only after a failure; a null from the plugin itself is returned as is.
        return "";
    }

    public String getCampaignByAttribution() {
        try {
            return OxAdjustPlugin.INSTANCE.getCampaignByAttribution();
        } catch (Throwable error) {
            AdLogger.logError("Internal error in AdjustEventTracker:" + error);
        }
        return "";
    }

    public String getAdidByAttribution() {
        try {
            return OxAdjustPlugin.INSTANCE.getAdidByAttribution();
        } catch (Throwable error) {
            AdLogger.logError("Internal error in AdjustEventTracker:" + error);
        }
        return "";
    }
}
