// Stand-in for Firebase Analytics, not the SDK: the SDK is served only as AARs and can't be had here as a usable jar.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each analytics call in static lists and maps shared by the whole process and writes it
 * to Logcat; nothing is sent to Firebase, as the real SDK would do. Tests read the record through
 * the static getters and clear it with reset.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "StandIn.Firebase";

    private static FirebaseAnalytics instance;
    private static final List<LoggedEvent> events = new CopyOnWriteArrayList<>();
    private static final Map<String, String> userProperties = new LinkedHashMap<>();
    private static final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private static volatile String appInstanceId;

    public enum ConsentType {
        ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    public static final class Event {
        public static final String AD_IMPRESSION = "ad_impression";

        private Event() {
        }
    }

    /** One logEvent call, kept for tests; params is a copy, or null. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        LoggedEvent event = new LoggedEvent(name, params == null ? null : new Bundle(params));
        events.add(event);
        Log.i(TAG, "logEvent " + event);
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    /** Types left out of the map keep their earlier status. */
    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        synchronized (consent) {
            consent.putAll(consentSettings);
        }
        Log.i(TAG, "setConsent " + consentSettings);
    }

    /** Answers the id a test set, or null. */
    public Task<String> getAppInstanceId() {
        // Unlike Firebase, which fetches the id, this answers only the value last passed to
        // setAppInstanceId.
        return new Task<>(appInstanceId);
    }

    // For tests.

    public static List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(events);
    }

    public static Map<String, String> getUserProperties() {
        synchronized (userProperties) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(userProperties));
        }
    }

    public static Map<ConsentType, ConsentStatus> getConsent() {
        synchronized (consent) {
            return Collections.unmodifiableMap(new EnumMap<>(consent));
        }
    }

    public static void setAppInstanceId(String id) {
        appInstanceId = id;
    }

    public static void reset() {
        events.clear();
        synchronized (userProperties) {
            userProperties.clear();
        }
        synchronized (consent) {
            consent.clear();
        }
        appInstanceId = null;
    }
}
