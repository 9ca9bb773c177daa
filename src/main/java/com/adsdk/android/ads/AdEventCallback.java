package com.adsdk.android.ads;

/**
 * Set by the app through OxAdSdkManager.setAdEventCallback.
 */
public interface AdEventCallback {
    /** The app's Adjust event tokens, or null when it has none. */
    OxAdjustTokens getAdjustTokens();
}
