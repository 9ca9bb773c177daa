/*
 * Enumerates three ad strategies with lowercase string values and parses config text back into one
 * of them.
 */
package com.adsdk.core;

import android.text.TextUtils;

public enum AdStrategy {
    STRATEGY_MAX("max"),
    STRATEGY_PANGLE("pangle"),
    STRATEGY_PRICE("price");
    public final String value;

    AdStrategy(String value) {
        this.value = value;
    }

    public static AdStrategy[] all() {
        return new AdStrategy[]{
                STRATEGY_MAX,
                STRATEGY_PANGLE,
                STRATEGY_PRICE
        };
    }

    public String getValue() {
        return value;
    }

    public static AdStrategy parse(String strategy) {
        if (TextUtils.isEmpty(strategy)) {
            return STRATEGY_MAX;
        }
        // Trimmed and lowercased before matching, so " Pangle " gives STRATEGY_PANGLE; null, empty
        // or unmatched input falls back to STRATEGY_MAX.
        String lowerCaseStrategy = strategy.trim().toLowerCase();
        for (AdStrategy item : AdStrategy.values()) {
            if (item.value.equals(lowerCaseStrategy)) {
                return item;
            }
        }
        return STRATEGY_MAX;
    }

}
