package com.adsdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Indexes keys by the whole seconds between the first key seen and this key's first sighting.
 */
public class DurationStrategy implements KeyIndex {

    private final Map<String, Long> firstSeen = new HashMap<>();
    private long start = -1;

    @Override
    public synchronized int indexOf(String key) {
        long now = System.currentTimeMillis();
        if (start < 0) {
            start = now;
        }
        Long seen = firstSeen.get(key);
        if (seen == null) {
            seen = now;
            firstSeen.put(key, seen);
        }
        return (int) ((seen - start) / 1000);
    }

    @Override
    public synchronized void clear() {
        firstSeen.clear();
        start = -1;
    }
}
