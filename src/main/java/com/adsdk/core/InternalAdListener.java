package com.adsdk.core;

/**
 * Events that ad tasks and format helpers report to a helper's base class, one method per event.
 * The arguments follow the matching AdEventUtil track*Event calls: ad unit id, placement, ad size,
 * network, waterfall name, network responses, latency, creative id, revenue.
 */
public interface InternalAdListener {

    void onAdLoaded(String adUnitId, String placement, long loadedDuration, String adSize, String networkName,
                    String waterfallName, int networkResponses, long latencyMillis, String creativeId, double revenue);

    void onAdLoadFailed(String adUnitId, String errorCode, String errorMessage, String placement, long failedDuration);

    void onAdDisplayed(String adUnitId, String placement, String adSize, String networkName, String waterfallName,
                       int networkResponses, long latencyMillis, String creativeId, double revenue);

    /**
     * Empty by default: the native helpers show into the app's view and have no display failure.
     */
    default void onAdDisplayFailed(String adUnitId, String errorMessage, String placement, String adSize, String networkName,
                                   String waterfallName, int networkResponses, String creativeId, long failedDuration) {
    }

    void onAdClicked(String adUnitId, String placement, String adSize, String networkName, String waterfallName,
                     int networkResponses, String creativeId, double revenue);

    void onAdClosed(String adUnitId, String placement, String adSize, String networkName, String waterfallName,
                    int networkResponses, long latencyMillis, String creativeId, double revenue, long showingDuration);

    /**
     * Empty by default: only the view formats (banner, MREC, native) report an opened ad.
     */
    default void onAdOpened() {
    }
}
