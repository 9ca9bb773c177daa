// Stand-in for Firebase Crashlytics, not the SDK: the SDK is served only as AARs and can't be had here as a usable jar.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private static final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i("StandIn.Crashlytics", "setCustomKey " + key + "=" + value);
    }

    // For tests.

    public static Map<String, String> getCustomKeys() {
        synchronized (customKeys) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
        }
    }

    public static void reset() {
        customKeys.clear();
    }
}
