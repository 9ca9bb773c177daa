package com.adsdk.core;

import android.content.Context;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad networks the remote config enables ("AdNetworks", a comma list of network numbers),
 * sent to MAX as the NETWORK_KEY segment.
 */
public final class AdNetworkConfigurator {

    private static final AdNetworkConfigurator instance = new AdNetworkConfigurator();
    private final List<Integer> segmentValues = new ArrayList<>();

    public static AdNetworkConfigurator getInstance() {
        return instance;
    }

    public synchronized void configure() {
        segmentValues.clear();
        for (String value : OxRemoteConfigHelper.getString("AdNetworks", "").split(",")) {
            if (AppUtils.isNumeric(value.trim())) {
                segmentValues.add(Integer.parseInt(value.trim()));
            }
        }
        AdLogger.logDebug("AdNetworkConfigurator segment values : " + segmentValues);
    }

    /** Reads the list again after a remote-config fetch; it takes effect at the next start. */
    public void updateConfig(Context context) {
        configure();
    }

    public synchronized List<Integer> getSegmentValues() {
        return new ArrayList<>(segmentValues);
    }
}
