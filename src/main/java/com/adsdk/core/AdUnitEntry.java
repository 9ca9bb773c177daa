package com.adsdk.core;

/**
 * One ad unit id to request, with the kind of task that loads it: "interstitial", "native" or
 * "rewarded".
 */
public class AdUnitEntry {
    private final String adUnitId;
    private final String type;

    public AdUnitEntry(String adUnitId, String type) {
        this.adUnitId = adUnitId;
        this.type = type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getType() {
        return type;
    }
}
