/*
 * Keeps the SDK's ad-restrict config and game level in one private preferences file, opened from
 * the application context on the first init with a non-null context. Before then the game level
 * lives in pendingGameLevel and is written at init, while setAdRestrict stores nothing and
 * getAdRestrict returns null. Every method locks the one shared instance.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences. A value set before init is kept in memory and written at init.
 */
public final class SdkPreferences {

    private static final String KEY_AD_RESTRICT = "ad_restrict";
    private static final String KEY_GAME_LEVEL = "game_level";
    private static final SdkPreferences instance = new SdkPreferences();
    private SharedPreferences preferences;
    private Integer pendingGameLevel;

    public static SdkPreferences getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Once the file is open later calls do nothing, so init may be called repeatedly.
        if (preferences == null && context != null) {
            preferences = context.getApplicationContext().getSharedPreferences("prilaren_sdk_prefs", Context.MODE_PRIVATE);
            if (pendingGameLevel != null) {
                // The pending level is written through setGameLevel now that preferences is set,
                // then cleared.
                setGameLevel(pendingGameLevel);
                pendingGameLevel = null;
            }
        }
    }

    public synchronized void setAdRestrict(String config) {
        if (preferences != null) {
            preferences.edit().putString(KEY_AD_RESTRICT, config).apply();
        }
    }

    public synchronized String getAdRestrict() {
        return preferences == null ? null : preferences.getString(KEY_AD_RESTRICT, null);
    }

    public synchronized void setGameLevel(int level) {
        if (preferences == null) {
            pendingGameLevel = level;
        } else {
            preferences.edit().putInt(KEY_GAME_LEVEL, level).apply();
        }
    }

    public synchronized int getGameLevel() {
        if (preferences == null) {
            // Before init the pending level is read, or 0 if none was set.
            return pendingGameLevel == null ? 0 : pendingGameLevel;
        }
        return preferences.getInt(KEY_GAME_LEVEL, 0);
    }
}
