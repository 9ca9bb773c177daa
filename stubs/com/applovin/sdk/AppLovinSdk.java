// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import com.applovin.impl.sdk.j;

import standin.StandIn;

/**
 * Besides handing back the one shared instance, this stub stores the context's application
 * context, or the context itself when that is null, in AppLovinStandIn.context; a null context
 * leaves the stored one as it was.
 */
public class AppLovinSdk {
    static AppLovinSdk instance;

    /** Read by the project through reflection (AdSdkManager.disableCoreFlag). */
    private final j coreSdk = new j();
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkConfiguration configuration =
            new AppLovinSdkConfiguration(AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN, "");
    private AppLovinSdkInitializationConfiguration initializationConfiguration;
    private boolean initialized;
    private boolean mediationDebuggerShown;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            AppLovinStandIn.context = app != null ? app : context;
        }
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Unlike the SDK, which fetches its configuration from its servers, this stub never checks the
     * key and only posts success, with the geography and country code a test put in
     * AppLovinStandIn.
     */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        initializationConfiguration = config;
        StandIn.post(() -> {
            configuration = new AppLovinSdkConfiguration(AppLovinStandIn.geography, AppLovinStandIn.countryCode);
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Stand-in reader: the configuration initialize() was given. */
    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return initializationConfiguration;
    }

    /**
     * The SDK opens the mediation debugger screen; this stub opens nothing and only records the
     * call and logs it.
     */
    public void showMediationDebugger() {
        mediationDebuggerShown = true;
        Log.d("AppLovinStandIn", "mediation debugger shown");
    }

    /** Stand-in reader: whether showMediationDebugger() was called. */
    public boolean isMediationDebuggerShown() {
        return mediationDebuggerShown;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
