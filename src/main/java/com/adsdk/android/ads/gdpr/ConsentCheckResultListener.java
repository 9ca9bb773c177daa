package com.adsdk.android.ads.gdpr;

/**
 * Receives the answer of a consent check once, on the main thread.
 */
public interface ConsentCheckResultListener {
    /**
     * @param result true if the user is subject to GDPR
     */
    void onConsentCheckResult(boolean result);
}
