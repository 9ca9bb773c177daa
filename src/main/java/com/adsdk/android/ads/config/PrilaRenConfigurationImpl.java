/*
 * Mutable holder behind the interface: the state reads UNKNOWN until setConsentDialogState stores
 * another value.
 */
package com.adsdk.android.ads.config;

public class PrilaRenConfigurationImpl implements PrilaRenConfiguration {

    private ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

    @Override
    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }

    public void setConsentDialogState(ConsentDialogState consentDialogState) {
        this.consentDialogState = consentDialogState;
    }
}
