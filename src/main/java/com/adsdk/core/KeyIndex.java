/*
 * Contract for mapping a string key to an int index and clearing the mapping.
 */
package com.adsdk.core;

public interface KeyIndex {

    int indexOf(String key);

    void clear();
}
