package com.adsdk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexes keys in the order they are first seen: the first key is 0, the next new one 1.
 */
public class QuantityStrategy implements KeyIndex {

    private final List<String> keys = new ArrayList<>();

    @Override
    public synchronized int indexOf(String key) {
        int index = keys.indexOf(key);
        if (index < 0) {
            keys.add(key);
            index = keys.size() - 1;
        }
        return index;
    }

    @Override
    public synchronized void clear() {
        keys.clear();
    }
}
