// Stand-in for the Amazon APS SDK, not the SDK: it cannot be had here as a usable jar.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

/** Keeps what the project set, readable by tests; reset() clears it. */
public final class AdRegistration {
    private static AdRegistration instance;
    private static boolean logging;
    private static boolean testing;
    private static String[] mraidVersions;
    private static MRAIDPolicy mraidPolicy;

    private final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    /**
     * The context argument is ignored here, unlike the APS SDK, which uses it to initialize
     * itself.
     */
    public static AdRegistration getInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId)) {
            instance = new AdRegistration(appId);
            Log.d("StandIn-APS", "registered appId=" + appId);
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static String getAppId() {
        return instance == null ? null : instance.appId;
    }

    public static boolean isLoggingEnabled() {
        return logging;
    }

    public static boolean isTestMode() {
        return testing;
    }

    public static String[] getMRAIDSupportedVersions() {
        return mraidVersions;
    }

    public static MRAIDPolicy getMRAIDPolicy() {
        return mraidPolicy;
    }

    public static void reset() {
        instance = null;
        logging = false;
        testing = false;
        mraidVersions = null;
        mraidPolicy = null;
    }
}
