package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

/**
 * Thread-safe singleton for Pangle SDK initialization.
 * Initializes Pangle SDK with configured app ID and GDPR settings.
 * Skips initialization once it has succeeded and provides initialization callback support.
 */
public class PangleInitializer {
    public volatile static PangleInitializer instance;
    public volatile boolean initialized;
    public long initStartTime = 0;

    public PangleInitializer() {
    }

    /**
     * Returns singleton instance with double-checked locking.
     *
     * @return PangleInitializer instance
     */
    public static PangleInitializer getInstance() {
        if (instance == null) {
            synchronized (PangleInitializer.class) {
                if (instance == null) {
                    instance = new PangleInitializer();
                }
            }
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialize Pangle SDK with configured app ID and GDPR settings.
     * Uses GDPR preference from shared settings for consent configuration.
     * Tracks initialization timing and success/failure events.
     *
     * @param context Application or Activity context
     * @param callback Optional callback to run after initialization succeeds
     */
    public void init(Context context, Runnable callback) {

        // Once a success has set the flag, later calls return at once and do not run their
        // callback.
        if (!initialized) {
            String appID = OxRemoteConfigHelper.getPangleID("Appid");
            AdLogger.logDebug("pangle Appid ，"+appID);
            // With no app ID, nothing is initialized and the callback is never run.
            if(TextUtils.isEmpty(appID)){
                return;
            }
            // The consent value comes from the shared consent prefs and is 1 when nothing is
            // stored.
            int gdpr = CustomConsentManager.getInstance(context).getPrefs()
                    .getInt("pref_custom_consent_string", 1);
            AdLogger.logDebug("pangle Max gdpr ，"+gdpr);
            PAGConfig config = new PAGConfig.Builder()
                    .appId(appID) //app id
                    .debugLog(OxAdSdkManager.getInstance().isDebugEnabled()) //debug
                    .supportMultiProcess(false)
                    .setPAConsent(gdpr)
                    .build();
            // This is one shared field, so the elapsed time reported by a callback counts from the
            // most recent init call.
            initStartTime = System.currentTimeMillis();
            AdLogger.logDebug("Pangle init " + appID);
            PAGSdk.init(context, config, new PAGSdk.PAGInitCallback() {
                @Override
                public void success() {
                    // Reports the duration in milliseconds, with a null message to mark success.
                    AdEventUtil.trackPangleInitSdkEvent(System.currentTimeMillis() - initStartTime, AppUtils.isWebViewInstalled(context), null);
                    AdLogger.logDebug("Pangle init success " + appID);
                    // Set before the callback runs, so the callback already sees isInitialized()
                    // as true.
                    initialized = true;
                    if (callback != null) {
                        callback.run();
                    }

                }

                @Override
                public void fail(int errorCode, String errorMsg) {
                    AdEventUtil.trackPangleInitSdkEvent(System.currentTimeMillis() - initStartTime,
                            AppUtils.isWebViewInstalled(context), errorMsg);
                    AdLogger.logDebug("Pangle init fail " + errorMsg);
                    // The flag stays false, so the next init call tries again. The callback is not
                    // run on failure.
                    initialized = false;
                }
            });

        }
    }

}
