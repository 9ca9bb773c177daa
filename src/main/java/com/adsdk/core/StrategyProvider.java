/*
 * Holds one lazily created provider that picks a KeyIndex strategy from ConfigManager's key index
 * type and caches it.
 */
package com.adsdk.core;

public class StrategyProvider {

    public KeyIndex strategy = null;

    public static synchronized StrategyProvider getInstance() {
        if (instance == null) {
            instance = new StrategyProvider();
        }
        return instance;
    }

    public static StrategyProvider instance;

    /**
     * Only "duration", "summary" and "quantity" create a strategy. Any other type returns null
     * without caching, so the config is read again on the next call.
     */
    public KeyIndex getStrategy() {
        if (strategy != null) {
            return strategy;
        }
        String keyIndexType = ConfigManager.getInstance().getKeyIndexType();
        switch (keyIndexType) {
            case "duration":
                strategy = new DurationStrategy();
                break;
            case "summary":
                strategy = new SummaryStrategy();
                break;
            case "quantity":
                strategy = new QuantityStrategy();
                break;
        }
        return strategy;
    }
}
