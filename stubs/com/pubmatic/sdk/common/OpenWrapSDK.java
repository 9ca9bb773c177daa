// Stand-in for the PubMatic OpenWrap SDK, not the SDK: it cannot be had here as a usable jar.
package com.pubmatic.sdk.common;

import android.util.Log;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public final class OpenWrapSDK {
    private static POBApplicationInfo applicationInfo;

    private OpenWrapSDK() {
    }

    public static void setApplicationInfo(POBApplicationInfo info) {
        applicationInfo = info;
        Log.d("StandIn-PubMatic", "applicationInfo storeURL=" + (info == null ? null : info.getStoreURL()));
    }

    public static POBApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }
}
