package com.adsdk.core;

/**
 * One ad unit id of an install-day config with its share, e.g. "A:0.8".
 */
public class RatioItem {
    private final String itemId;
    private final float ratio;

    public RatioItem(String itemId, float ratio) {
        this.itemId = itemId;
        this.ratio = ratio;
    }

    public String getItemId() {
        return itemId;
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    public String toString() {
        return itemId + ":" + ratio;
    }
}
