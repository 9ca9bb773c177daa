/*
 * Singleton facade that forwards each APS call to OxApsManager.INSTANCE and catches any Throwable
 * from it, logging it instead of letting it propagate. When the delegate throws, the should-load
 * checks return false and the other calls do nothing more. This class never invokes an
 * ApsAdCallback itself; whether one is called depends on the delegate.
 */
package com.adsdk.android.ads.util;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.AdLogger;
import com.prilaren.amazon.adapter.OxApsManager;

public class OxApsAdManager {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * object.
     */
    private volatile static OxApsAdManager instance;

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private OxApsAdManager() {

    }

    public static OxApsAdManager getInstance() {
        if (instance == null) {
            synchronized (OxApsAdManager.class) {
                if (instance == null) {
                    instance = new OxApsAdManager();
                }
            }
        }
        return instance;
    }

    public void enableApsDebug(boolean logging) {
        try {
            OxApsManager.INSTANCE.enableApsDebug(logging);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
    }

    public void initApsSdk(Activity activity) {
        try {
            OxApsManager.INSTANCE.initApsSdk(activity);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
    }

    public boolean shouldLoadApsBanner(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsBanner(context);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
        // Reached only when the delegate threw; the banner is then treated as not loadable.
        return false;
    }

    public boolean shouldLoadApsMrec(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsMrec(context);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
        return false;
    }

    public boolean shouldLoadApsInterstitial(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsInterstitial(context);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
        return false;
    }

    public boolean shouldLoadApsRewarded(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsRewarded(context);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
        return false;
    }

    /**
     * The callback is handed to the delegate unchanged; if the delegate throws, only the log line
     * records the failure.
     */
    public void loadApsBannerAd(Context context, ApsAdCallback callback) {
        try {
            OxApsManager.INSTANCE.loadApsBannerAd(context, callback);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
    }

    public void loadApsMrecAd(Context context, ApsAdCallback callback) {
        try {
            OxApsManager.INSTANCE.loadApsMrecAd(context, callback);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
    }

    public void loadApsInterstitialAd(Context context, ApsAdCallback callback) {
        try {
            OxApsManager.INSTANCE.loadApsInterstitialAd(context, callback);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
    }

    public void loadApsRewardAd(Context context, ApsAdCallback callback) {
        try {
            OxApsManager.INSTANCE.loadApsRewardAd(context, callback);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in ApsAdManager:" + error);
        }
    }

}
