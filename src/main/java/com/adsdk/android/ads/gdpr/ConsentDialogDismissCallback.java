package com.adsdk.android.ads.gdpr;

/**
 * Told when a consent dialog that was shown closes.
 */
public interface ConsentDialogDismissCallback {
    void onConsentDialogDismissed();
}
