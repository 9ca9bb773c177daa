package com.adsdk.core;

/**
 * Checks and notices for the consent and restriction state.
 */
public final class ConsentNotifier {

    private ConsentNotifier() {
    }

    /**
     * A registered consent callback must not be null.
     */
    public static void check(Object callback) {
        if (callback == null) {
            throw new NullPointerException("consent callback is null");
        }
    }

    /**
     * Reports a restrict config parsed from remote config.
     */
    public static void notifyRestrictConfig(RestrictConfig restrictConfig) {
        AdLogger.logDebug("restrict config: " + restrictConfig);
    }
}
