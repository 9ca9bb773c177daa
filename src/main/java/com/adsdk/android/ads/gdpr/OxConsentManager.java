package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import com.adsdk.core.ConsentManager;

public class OxConsentManager {

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile OxConsentManager instance;

    private OxConsentManager() {
    }

    public static OxConsentManager getInstance() {
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one instance.
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    public void initialize(Activity activity, GDPRTool gdprTool, String precheckOfTcString, final ConsentCheckResultListener callback) {
        ConsentManager.startConsentFlow(activity, gdprTool, precheckOfTcString, callback);
    }

    /**
     * Check whether this client is subject to GDPR or not
     *
     * @return true if subject to GDPR or false otherwise
     */
    public boolean isSubjectToGDPR() {
        // Reads ConsentManager.INSTANCE directly, so the answer depends on whatever consent state
        // the flow started by initialize has set.
        return ConsentManager.INSTANCE.isSubjectToGDPR();
    }

    public boolean showConsentDialog(Activity activityContext, boolean isOrientationChanged, ConsentDialogDismissCallback callback) {
        return ConsentManager.INSTANCE.showConsentDialog(activityContext, isOrientationChanged, callback);
    }
}
