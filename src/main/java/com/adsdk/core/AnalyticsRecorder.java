package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * Records the events the SDK sent in its debug log, and answers the days since install.
 */
public final class AnalyticsRecorder {

    private AnalyticsRecorder() {
    }

    public static void record(String eventName, Bundle bundle) {
        AdLogger.logDebug("Event sent: " + eventName + (bundle == null ? "" : " " + bundle));
    }

    /** Calendar days since install, or -1 before the SDK has a context. */
    public static int getDaysSinceInstall() {
        Context context = OxAdSdkManager.getInstance().getContext();
        return context == null ? -1 : InstallDaysHelper.getNaturalInstallDays(context);
    }
}
