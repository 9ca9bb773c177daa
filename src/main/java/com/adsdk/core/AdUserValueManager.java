package com.adsdk.core;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;

/**
 * The ad user value settings that every ad event carries as AdUserValueConfig.
 */
public final class AdUserValueManager {

    private static final AdUserValueManager instance = new AdUserValueManager();

    public static AdUserValueManager getInstance() {
        return instance;
    }

    /** The remote "AdUserValueConfig" text, or "" when none was fetched. */
    public String getConfigString() {
        return OxRemoteConfigHelper.getString("AdUserValueConfig", "");
    }
}
