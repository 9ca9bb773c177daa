/*
 * The constructor of the lazily created singleton loads the stored id once. After that,
 * getFirebaseId reads only memory, while setFirebaseId updates memory and writes through to
 * preferences. Before any id has been stored, the getter returns an empty string.
 */
package com.prilaren.firebase.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches the Firebase app instance id in memory and mirrors it in the
 * "PrilaRen_Firebase_key_values" preferences.
 */
public class OxFirebasePreferenceManager {
    /**
     * Because the field is volatile, the double-checked locking in getInstance publishes a fully
     * built instance to other threads.
     */
    private volatile static OxFirebasePreferenceManager instance;
    private static final String PREF_KEY_FIREBASE_ID = "firebase_id";
    private static final String PREF_NAME_COMMON_KEY_VALUES = "PrilaRen_Firebase_key_values";
    private final SharedPreferences commonKeyValuesSp;

    private String firebaseId;

    private OxFirebasePreferenceManager(Context context) {
        commonKeyValuesSp = context.getSharedPreferences(PREF_NAME_COMMON_KEY_VALUES, Context.MODE_PRIVATE);
        firebaseId = commonKeyValuesSp.getString(PREF_KEY_FIREBASE_ID, "");
    }

    /**
     * The context is used only on the first call; contexts passed later are ignored.
     */
    public static OxFirebasePreferenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OxFirebasePreferenceManager.class) {
                if (instance == null) {
                    instance = new OxFirebasePreferenceManager(context);
                }
            }
        }
        return instance;
    }

    public void setFirebaseId(String firebaseId) {
        // An unchanged id skips the preference write. A null argument throws NullPointerException
        // here.
        if (firebaseId.equals(this.firebaseId)) {
            return;
        }
        this.firebaseId = firebaseId;
        // apply writes in the background, but the field is already updated, so getFirebaseId sees
        // the new id at once.
        commonKeyValuesSp.edit().putString(PREF_KEY_FIREBASE_ID, firebaseId).apply();
    }

    public String getFirebaseId() {
        return firebaseId;
    }
}
