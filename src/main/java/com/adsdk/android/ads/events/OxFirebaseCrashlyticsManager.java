package com.adsdk.android.ads.events;

import android.text.TextUtils;

import com.adsdk.core.AdLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the ad units that had paid impressions in this process, with their counts, as a
 * Crashlytics custom key, so a crash report tells which ads were shown.
 */
public class OxFirebaseCrashlyticsManager {

    private volatile static OxFirebaseCrashlyticsManager instance;
    private final Map<String, Integer> adUnitAdsMap = new TreeMap<>();

    private OxFirebaseCrashlyticsManager() {
    }

    public static OxFirebaseCrashlyticsManager getInstance() {
        if (instance == null) {
            synchronized (OxFirebaseCrashlyticsManager.class) {
                if (instance == null) {
                    instance = new OxFirebaseCrashlyticsManager();
                }
            }
        }
        return instance;
    }

    public synchronized void setAdUnitAdsMap(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        adUnitAdsMap.merge(adUnitId, 1, Integer::sum);
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("ad_unit_ads_map", adUnitAdsMap.toString());
        } catch (Throwable error) {
            AdLogger.logError("Internal error in FirebaseCrashlyticsManager:" + error);
        }
    }
}
