package com.adsdk.core;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Indexes keys by their rank among all keys seen so far, in sorted order.
 */
public class SummaryStrategy implements KeyIndex {

    private final TreeSet<String> keys = new TreeSet<>();

    @Override
    public synchronized int indexOf(String key) {
        keys.add(key);
        return new ArrayList<>(keys).indexOf(key);
    }

    @Override
    public synchronized void clear() {
        keys.clear();
    }
}
