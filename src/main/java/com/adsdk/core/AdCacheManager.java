package com.adsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ads shared between helpers, one queue per format and placement. A helper takes every valid ad
 * of its format and placement into its own cache in isReady.
 */
public class AdCacheManager {

    private static final AdCacheManager instance = new AdCacheManager();
    private final Map<String, AdTaskQueue> queues = new HashMap<>();

    public static AdCacheManager getInstance() {
        return instance;
    }

    /**
     * Hands over the valid ads kept for this format and placement and empties their queue; an
     * empty list when none are kept.
     */
    public synchronized List getAds(String format, String placementName) {
        AdTaskQueue queue = queues.get(format + ":" + placementName);
        return queue == null ? new ArrayList() : queue.drainValidTasks();
    }
}
