package com.adsdk.core;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;

/**
 * Which KeyIndex strategy StrategyProvider builds: remote "KeyIndexType", one of "duration",
 * "summary" and "quantity" (the default).
 */
public final class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    public String getKeyIndexType() {
        return OxRemoteConfigHelper.getString("KeyIndexType", "quantity");
    }
}
