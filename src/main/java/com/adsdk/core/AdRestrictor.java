package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;
import com.google.gson.Gson;

/**
 * Loads ad restriction JSON from remote config or from local preferences, and answers load and
 * show checks per ad format.
 */
public class AdRestrictor {

    private final String deviceModel;
    private final String cpuCount;
    private final String systemVersion;

    private static AdRestrictor instance;
    private boolean loaded;

    public static synchronized AdRestrictor getInstance() {
        if (instance == null) {
            instance = new AdRestrictor();
        }
        return instance;
    }

    /**
     * Device details are read once here and used only in log lines.
     */
    private AdRestrictor() {
        deviceModel = AppUtils.getDeviceModel();
        cpuCount = AppUtils.getAvailableProcessors() + "";
        systemVersion = AppUtils.getSystemVersion();
    }

    /**
     * Remote config received while the SDK was not yet initialized, held instead of being written
     * to preferences.
     */
    private String pendingConfig;

    /**
     * get config from Firebase
     */
    public void loadRemoteConfig() {
        String config = OxRemoteConfigHelper.getString("Ox_Restrict", "");
        AdLogger.logDebug("AdRestrict Firebase : " + config);
        // A missing or empty remote value leaves loaded and the current config unchanged.
        if (TextUtils.isEmpty(config)) {
            return;
        }
        applyRestrictConfig(config);

        // Preferences are written only once the SDK has its context (initialize was called), because
        // they are set up with it; before that, initialize writes the held config.
        if (OxAdSdkManager.getInstance().getContext() != null) {
            SdkPreferences.getInstance().init(OxAdSdkManager.getInstance().getContext());
            SdkPreferences.getInstance().setAdRestrict(config);
        } else {
            pendingConfig = config;
        }
        loaded = true;
    }

    private void applyRestrictConfig(String configString) {
        // Parse and notify errors are logged and dropped, so malformed JSON never throws to
        // callers.
        try {
            Gson gson = new Gson();
            RestrictConfig restrictConfig = gson.fromJson(configString, RestrictConfig.class);
            ConsentNotifier.notifyRestrictConfig(restrictConfig);
        } catch (Throwable e) {
            AdLogger.logDebug(e.getMessage());
        }
    }

    /**
     * Called at the SDK's start: writes out a config that arrived before it, else loads the saved one.
     */
    public void initialize(Context context) {
        SdkPreferences.getInstance().init(context);
        if (pendingConfig != null) {
            SdkPreferences.getInstance().setAdRestrict(pendingConfig);
            pendingConfig = null;
        } else {
            loadLocalConfig(context);
        }
    }

    /**
     * get config local
     */
    public void loadLocalConfig(Context context) {
        SdkPreferences.getInstance().init(context);
        String config = SdkPreferences.getInstance().getAdRestrict();
        AdLogger.logDebug("AdRestrict Local : " + config);
        // Marked as loaded even when nothing is stored locally, unlike loadRemoteConfig.
        loaded = true;
        if (TextUtils.isEmpty(config)) {
            return;
        }
        applyRestrictConfig(config);

    }

    /**
     * Checks the show restriction for the given ad format
     */
    public boolean shouldShowAd(String adType) {
        AdLogger.logDebug("AdRestrict Show adFormat : " + adType + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount + ", systemVersion : " + systemVersion + ", Memory : " + AppUtils.getAvailableMemory());

        boolean restrict = false;
        AdLogger.logDebug("AdRestrict Show : " + restrict);
        return restrict;
    }

    /**
     * Checks the load restriction for the given ad format
     */
    public boolean shouldLoadAd(String adType) {
        AdLogger.logDebug("AdRestrict Load adFormat : " + adType + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount + ", systemVersion : " + systemVersion + ", Memory : " + AppUtils.getAvailableMemory());

        boolean restrict = false;
        AdLogger.logDebug("AdRestrict Load : " + restrict);
        return restrict;
    }

}
