/*
 * Static helpers that read and write ints in one private SharedPreferences file, with the
 * mediation type stored under a fixed key.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

public abstract class MediationPrefs {
    public static int getIntPref(Context context, String key, int defaultValue) {
        // Both accessors use this one private file, so a put is visible to a later get.
        SharedPreferences preferences = context.getSharedPreferences("PrilaRen_switchMediation", Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static void putIntPref(Context context, String key, int data) {
        SharedPreferences preferences = context.getSharedPreferences("PrilaRen_switchMediation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, data);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getIntPref already sees the value.
        editor.apply();
    }

    public static int getMediationType(Context context) {
        // The default is fetched from OxAdSdkManager on every call, even when a value is stored.
        return getIntPref(context,
                "mediationTypeKey",
                OxAdSdkManager.getInstance().getDefaultMediationPlatform());
    }

    public static void setMediationType(Context context, int newMediationType) {
        putIntPref(context, "mediationTypeKey", newMediationType);
    }
}
