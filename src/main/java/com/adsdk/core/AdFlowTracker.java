/*
 * Lazily created singleton that registers activity lifecycle callbacks on the Application once, on
 * its first registerActivityCallbacks call. Only creation and destruction are acted on: each logs
 * the activity's class name and reports it through AdEventUtil.trackActivityRecordTest with
 * "Create" or "Destroy". The other lifecycle hooks are empty.
 */
package com.adsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adsdk.android.ads.events.AdEventUtil;

public class AdFlowTracker {
    public static AdFlowTracker instance;
    public boolean started = false;

    public synchronized static AdFlowTracker getInstance() {
        if (instance == null) {
            instance = new AdFlowTracker();
        }
        return instance;
    }

    public void registerActivityCallbacks(Application app) {
        // The started flag makes repeat calls do nothing, so callbacks are never registered twice
        // and events are never reported twice.
        if (started) return;
        started = true;
        AdLogger.logDebugTagged("ReliableAdCloser", "beginAdFlow");

        // Nothing unregisters these callbacks, so they stay active for the lifetime of the
        // Application.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                String name  = activity.getClass().getName();
                AdLogger.logDebugTagged("ReliableAdCloser", "onActivityCreated: " + name);
                // Substring match on the fully qualified name: any class containing
                // FullScreenAdHelperActivity is logged but not tracked, and the same check guards
                // destroy.
                if(name.contains("FullScreenAdHelperActivity")){
                    return;
                }
                AdEventUtil.trackActivityRecordTest(name,"Create");
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
             }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                String name  = activity.getClass().getName();
                AdLogger.logDebugTagged("ReliableAdCloser", "onActivityDestroyed: " + name);
                if(name.contains("FullScreenAdHelperActivity")){
                    return;
                }
                AdEventUtil.trackActivityRecordTest(name,"Destroy");
            }
        });

    }
}
