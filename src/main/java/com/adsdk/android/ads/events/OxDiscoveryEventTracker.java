/*
 * Singleton with three revenue entry points, AdMob, MAX and generic, each handing the bundle and
 * the SDK's current context to the Discovery plugin. It also has handlerEventValue, which routes a
 * named event to Firebase, Adjust and ThinkingData by the lists in ConstantsKt. The routing checks
 * are independent, so one name can reach several destinations, or none when it is in no list.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.core.AdLogger;
import com.adsdk.oxdiscoveryplugin.ConstantsKt;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import cn.thinkingdata.analytics.h.k;
import cn.thinkingdata.analytics.h.r.a_2;
import cn.thinkingdata.analytics.h.r.b_2;

/**
 * Hands impression revenue to OxDiscoveryPlugin.INSTANCE, catching Throwable like the other
 * trackers, and sends the value events it derives where Constants.kt's lists route them.
 */
public class OxDiscoveryEventTracker {

    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private volatile static OxDiscoveryEventTracker instance;

    private OxDiscoveryEventTracker() {
    }

    public static OxDiscoveryEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxDiscoveryEventTracker.class) {
                if (instance == null) {
                    instance = new OxDiscoveryEventTracker();
                }
            }
        }
        return instance;
    }

    public void logAdmobImpressionRevenue(Bundle bundle) {
        try {
            // The context is read from OxAdSdkManager at each call, not kept.
            OxDiscoveryPlugin.INSTANCE.logAdmobImpressionRevenue(OxAdSdkManager.getInstance().getContext(), bundle);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in DiscoveryEventTracker:" + error);
        }
    }

    public void logMaxImpressionRevenue(Bundle bundle) {
        try {
            OxDiscoveryPlugin.INSTANCE.logMaxImpressionRevenue(OxAdSdkManager.getInstance().getContext(), bundle);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in DiscoveryEventTracker:" + error);
        }
    }

    public void logImpressionRevenue(Bundle bundle) {
        try {
            OxDiscoveryPlugin.INSTANCE.logImpressionRevenue(OxAdSdkManager.getInstance().getContext(), bundle);
        } catch (Throwable error) {
            AdLogger.logError("Internal error in DiscoveryEventTracker:" + error);
        }
    }

    /**
     * Firebase events go through AdEventUtil.trackAdEvent (which also logs ad_impression for
     * Ad_Impression_Revenue), Adjust events to OxAdjustEventTracker, and ThinkingData events, when
     * the app turned them on, to every ThinkingData instance through b_2.
     */
    public void handlerEventValue(String eventName, Bundle params) {
        // Separate ifs rather than else-if, so an event listed for both Firebase and Adjust goes
        // to both.
        if (ConstantsKt.getFirebaseEvents().contains(eventName)) {
            AdEventUtil.trackAdEvent(eventName, params);
        }
        if (ConstantsKt.getAdjustEvents().contains(eventName)) {
            OxAdjustEventTracker.getInstance().trackEvent(eventName, params);
        }
        // The app's switch is checked first, so the TA list is not consulted when it is off.
        if (OxAdSdkManager.getInstance().isLogTaEvent() && ConstantsKt.getTAEvents().contains(eventName)) {
            try {
                JSONObject properties = new JSONObject();
                for (String key : params.keySet()) {
                    // JSONObject.wrap turns bundle collections and arrays into JSON arrays and
                    // keeps strings and boxed numbers as they are.
                    properties.put(key, JSONObject.wrap(params.get(key)));
                }
                // An empty token with scope 2 addresses every ThinkingData instance; mode 0 makes
                // it a tracked event, not a debug-only one.
                b_2.a(new a_2(k.TRACK, eventName, properties, "", 2, 0));
            } catch (JSONException error) {
                AdLogger.logError("ThinkingData event " + eventName + " not sent:" + error);
            }
        }
    }
}
