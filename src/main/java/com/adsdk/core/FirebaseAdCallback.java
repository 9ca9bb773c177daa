package com.adsdk.core;

/**
 * Registered by the app through OxAdSdkManager.addFirebaseCallbacks.
 */
public interface FirebaseAdCallback {
    void onMediationPlatformSwitched();
}
