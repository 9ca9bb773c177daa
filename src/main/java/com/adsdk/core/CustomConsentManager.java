/*
 * Process-wide holder of consent state, backed by the "prilaren_preferences" file.
 * showConsentDialog and showPrivacyDetails store the listener, show a dialog, and register this
 * object for preference changes. A later write to pref_custom_consent_string forwards 1 as granted
 * and 0 as revoked consent to OxAdSdkManager, then unregisters. needsConsent stays true until a
 * value other than -1 is stored.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashSet;
import java.util.Set;

public class CustomConsentManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile CustomConsentManager instance;

    public final SharedPreferences prefs;

    public ConsentListener listener;

    public final Set<Object> callbacks = new HashSet<>();

    public boolean consentGiven = false;

    public boolean dialogShowing = false;

    public final Context appContext;

    public CustomConsentManager(Context context) {
        // Keeps the application context so the singleton does not hold on to the Activity it was
        // given.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("prilaren_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context builds the instance, and contexts passed later are ignored.
     */
    public static CustomConsentManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CustomConsentManager.class) {
                if (instance == null) {
                    instance = new CustomConsentManager(context);
                }
            }
        }
        return instance;
    }

    public static String getConsentSource() {
        return ConsentManager.INSTANCE.getConsentSource();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public boolean getConsentGiven() {
        return consentGiven;
    }

    public boolean needsConsent() {
        if (prefs == null) {
            return false;
        } else {
            // Any stored value, 0 included, counts as answered. Only a missing key or -1 needs
            // consent.
            return prefs.getInt("pref_custom_consent_string", -1) == -1;
        }
    }

    public boolean getDialogShowing() {
        return dialogShowing;
    }

    public void showConsentDialog(Activity activity, ConsentListener listener) {
        // Only one listener is kept, so a later show call replaces the earlier one.
        this.listener = listener;
        ConsentDialog dialog = new ConsentDialog(activity);
        dialog.show();
        dialogShowing = true;
        // SharedPreferences holds listeners weakly, and the static instance keeps this one
        // reachable.
        registerPrefListener();
    }
    /**
     * Same registration as showConsentDialog, but it opens the details dialog directly.
     */
    public void showPrivacyDetails(Activity activity, ConsentListener listener) {
        this.listener = listener;
        MoreInfoDialog dialog = new MoreInfoDialog(activity);
        dialog.show();
        dialogShowing = true;
        registerPrefListener();
    }

    public void setConsentGiven(boolean givenConsent) {
        // The only place consentGiven changes. Preference changes do not update it.
        consentGiven = givenConsent;
    }

    public void handleDialogDismiss() {
        // Cleared before the listener runs, so onDismiss already sees no dialog showing.
        dialogShowing = false;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public interface ConsentListener {
        void onDismiss();
    }

    public final void registerPrefListener() {
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public final void unregisterPrefListener() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_custom_consent_string".equals(key)) {
            int result = prefs.getInt("pref_custom_consent_string", -1);

            // Forward the stored consent choice to the SDK.
            if (result == 1) {
                grantConsent();
            } else if (result == 0) {
                revokeConsent();
            }

            synchronized (this) {
                for (Object o : callbacks) {
                    ConsentNotifier.check(o);
                    // every known consent state ends in a NullPointerException here
                    switch (result) {
                        case -1:
                        case 0:
                        case 1:
                            throw null;
                    }
                }
            }
            // After this, writes to the key are not forwarded again until the next show call
            // registers this object.
            unregisterPrefListener();
        }
    }

    public final void grantConsent() {
        // Passes the application context held since construction.
        OxAdSdkManager.getInstance().setHasUserConsent(true, this.appContext);
    }

    public final void revokeConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(false, this.appContext);
    }
}
