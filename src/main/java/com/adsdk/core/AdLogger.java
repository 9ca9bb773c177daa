/*
 * Gates Android logging behind one process-wide debug flag and prefixes each message with the
 * mediation platform the SDK manager reports. Every method checks the flag first and builds
 * nothing when it is off. It then asks OxAdSdkManager for the prefix. The tagged variants put the
 * tag in brackets at the front of the message text.
 */
package com.adsdk.core;

import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OxAdSdkManager;

public abstract class AdLogger {

    /**
     * Static and false by default, so nothing at all is logged until setDebugEnabled(true) is
     * called.
     */
    private static boolean debugEnabled;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    // Các hàm log cơ bản không có TAG riêng
    public static void logError(String msg) {
        if (debugEnabled) {
            Log.e("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logInfo(String msg) {
        if (debugEnabled) {
            Log.i("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logWarning(String msg) {
        if (debugEnabled) {
            Log.w("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logDebug(String msg) {
        if (debugEnabled) {
            Log.d("OxAdSdk", getLogPrefix() + msg);
        }
    }

    // Log có TAG, sử dụng TAG nhưng embed trong msg
    public static void logErrorTagged(String tag, String msg) {
        if (debugEnabled) {
            // The prefix lands after the bracketed tag, so tag "Ads" with msg "loaded" on MAX
            // gives "[Ads] [Mediation: MAX], loaded".
            msg = getLogPrefix() + msg;
            Log.e("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    public static void logInfoTagged(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            // Unlike the other tagged methods, this one passes tag itself as the Android log tag,
            // so these lines are filtered under tag rather than "OxAdSdk".
            Log.i(tag, "[" + tag + "] " + msg);
        }
    }

    public static void logWarningTagged(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            Log.w("OxAdSdk", "["+tag+"] " + msg);
        }
    }

    public static void logDebugTagged(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            Log.d("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    // Tiền tố log theo nền tảng mediation
    private static String getLogPrefix() {
        // No prefix is added before the manager reports initialization, and none while it has no
        // context, because getMediationPlatform needs one.
        if (!OxAdSdkManager.getInstance().isSdkInitialed()) {
            return "";
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        // For example, platform 0 yields "[Mediation: MAX], ", 1 yields "[Mediation: AdMob], " and
        // any other value yields no prefix.
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(context);
        if (mediationPlatform == 0) {
            return "[Mediation: MAX], ";
        } else if (mediationPlatform == 1) {
            return "[Mediation: AdMob], ";
        } else {
            return "";
        }
    }
}
