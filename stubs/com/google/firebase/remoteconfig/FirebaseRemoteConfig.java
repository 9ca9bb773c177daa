// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), not the SDK: it can't be had here as a usable jar.
// The "server" is the static map serverValues, which a test or the example fills; fetchAndActivate makes them active.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;

    /** What the remote-config server holds for this app. */
    public static final Map<String, String> serverValues = new HashMap<>();

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Activates what the server holds, then runs onComplete on the main Looper. */
    public void fetchAndActivate(Runnable onComplete) {
        StandIn.post(() -> {
            synchronized (active) {
                active.clear();
                active.putAll(serverValues);
            }
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (active) {
            String value = active.get(key);
            return value == null ? new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
                    : new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
        }
    }

    public static void reset() {
        serverValues.clear();
        synchronized (instance.active) {
            instance.active.clear();
        }
    }
}
