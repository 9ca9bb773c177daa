/*
 * Passed to initialize; its single method reports that start-up is done.
 */
package com.adsdk.android.ads;

public interface OnSdkInitializationListener {
    void onInitializationComplete();
}
