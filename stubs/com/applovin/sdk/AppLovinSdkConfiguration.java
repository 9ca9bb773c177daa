// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final ConsentFlowUserGeography consentFlowUserGeography;
    private final String countryCode;

    AppLovinSdkConfiguration(ConsentFlowUserGeography consentFlowUserGeography, String countryCode) {
        this.consentFlowUserGeography = consentFlowUserGeography;
        this.countryCode = countryCode;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public enum ConsentFlowUserGeography {
        UNKNOWN,
        GDPR,
        OTHER
    }
}
