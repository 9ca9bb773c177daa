/*
 * Every getter reads from the default FirebaseRemoteConfig instance through value(), which turns a
 * static-source value into null so the getter returns its own default. The shared singleton keeps
 * no state of its own, so each call reads whatever Firebase has activated at that moment.
 */
package com.prilaren.ad.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

/**
 * The one remote-config store: the values that the app's Firebase Remote Config fetch activated.
 * A key that was not fetched, or whose value does not parse, gives the caller's default.
 */
public class OxRemoteConfig {

    private static final OxRemoteConfig instance = new OxRemoteConfig();

    public static OxRemoteConfig getInstance() {
        return instance;
    }

    /**
     * This returns the same shared instance, so chained calls read the same values.
     */
    public OxRemoteConfig defaultRemoteConfig() {
        return this;
    }

    private FirebaseRemoteConfigValue value(String key) {
        FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getValue(key);
        // VALUE_SOURCE_STATIC marks a key with neither a fetched value nor an in-app default, and
        // null is the getters' signal to use the caller's default.
        return value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? null : value;
    }

    public boolean getBool(String key, boolean defaultValue) {
        try {
            FirebaseRemoteConfigValue value = value(key);
            return value == null ? defaultValue : value.asBoolean();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            FirebaseRemoteConfigValue value = value(key);
            return value == null ? defaultValue : value.asDouble();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        // The int default widens to long, so a missing or unparsable key gives it back unchanged.
        return (int) getLong(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        try {
            FirebaseRemoteConfigValue value = value(key);
            return value == null ? defaultValue : value.asLong();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        FirebaseRemoteConfigValue value = value(key);
        // A null default becomes "", so a missing key returns "" rather than null.
        return value == null ? (defaultValue == null ? "" : defaultValue) : value.asString();
    }
}
