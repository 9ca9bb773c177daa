package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

/**
 * What the app's calls reach on the chosen mediation platform (AdSdkManager for MAX,
 * AdMobSdkManager for AdMob); OxAdSdkManager hands them on.
 */
public interface PrilaRenApi {

    String SDK_VERSION = "1.0";

    void enableDebug(boolean enable);

    PrilaRenConfigurationImpl getSdkConfiguration();

    void initialize(Context context, OnSdkInitializationListener listener);

    boolean isSdkInitialed();

    void setHasUserConsent(boolean hasUserConsent, Context context);

    void setMute(Context context, boolean mute);

    boolean shouldShowConsentDialog();

    void showMediationDebugger(Activity activity);

    /** A platform without extra parameters ignores them. */
    default void setExtraParameter(Context context, String key, String value) {
    }

    /** A platform without game-level targeting ignores it. */
    default void setGameLevel(Context context, int level) {
    }

    /** A platform without a user id ignores it. */
    default void setUserId(Context context, String userId) {
    }

    default String getSdkVersion() {
        return "OxAdSdk " + SDK_VERSION;
    }
}
