// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    static boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }

    /** False until setHasUserConsent(true). */
    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
