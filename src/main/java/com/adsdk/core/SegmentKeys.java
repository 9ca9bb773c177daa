package com.adsdk.core;

/**
 * MAX segment keys: 100 is the app version and 101 to 104 the keywords, so the network list
 * takes the next one.
 */
public final class SegmentKeys {
    public static final int NETWORK_KEY = 105;

    private SegmentKeys() {
    }
}
