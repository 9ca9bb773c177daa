/*
 * Read-only view of whether a consent dialog applies, in three states.
 */
package com.adsdk.android.ads.config;

public interface PrilaRenConfiguration {

    enum ConsentDialogState {
        APPLIES,
        DOES_NOT_APPLY,
        UNKNOWN
    }

    ConsentDialogState getConsentDialogState();
}
