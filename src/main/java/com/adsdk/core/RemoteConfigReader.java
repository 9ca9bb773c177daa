/*
 * Reads long values from OxRemoteConfig's default config, handing the caller's default on to that
 * store.
 */
package com.adsdk.core;

import com.prilaren.ad.config.OxRemoteConfig;

/**
 * Reads the one remote-config store.
 */
public final class RemoteConfigReader {

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final RemoteConfigReader instance = new RemoteConfigReader();

    public static RemoteConfigReader getInstance() {
        return instance;
    }

    public long getLong(String key, long defaultValue) {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getLong(key, defaultValue);
    }
}
