// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

import standin.StandIn;

public final class MobileAds {
    /**
     * A fixed version in this stub, whatever the build, while the SDK reports the version that is
     * actually linked.
     */
    private static final VersionInfo VERSION = new VersionInfo(23, 6, 0);

    private static InitializationStatus initializationStatus;
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /** Posts a status holding "com.google.android.gms.ads.MobileAds" as READY. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandIn.post(() -> {
            initializationStatus = new InitializationStatus(Collections.singletonMap(
                    "com.google.android.gms.ads.MobileAds",
                    new AdapterStatus(AdapterStatus.State.READY, "Ready (stand-in)", 0)));
            Log.d(GmaStandIn.TAG, "initialized");
            if (listener != null) {
                listener.onInitializationComplete(initializationStatus);
            }
        });
    }

    /** Null until an initialize has completed. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static VersionInfo getVersion() {
        return VERSION;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppMuted(boolean muted) {
        // Only recorded and logged here, while the SDK applies the setting to the sound of its
        // ads.
        GmaStandIn.appMuted = muted;
        Log.d(GmaStandIn.TAG, "setAppMuted " + muted);
    }

    public static void setAppVolume(float volume) {
        GmaStandIn.appVolume = volume;
        Log.d(GmaStandIn.TAG, "setAppVolume " + volume);
    }

    public static void registerWebView(WebView webView) {
        // Only counted here, while the SDK links the WebView to its ads; this stub never touches
        // the view.
        GmaStandIn.webViewsRegistered++;
    }

    /** Counts the opening, then posts the closed callback with a null error. */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        GmaStandIn.adInspectorOpens++;
        Log.d(GmaStandIn.TAG, "openAdInspector");
        StandIn.post(() -> {
            if (listener != null) {
                listener.onAdInspectorClosed(null);
            }
        });
    }

    static void resetStandIn() {
        initializationStatus = null;
        requestConfiguration = new RequestConfiguration.Builder().build();
    }
}
