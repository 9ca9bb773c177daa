// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdLoadListener {
    void onAdLoaded(PAGBannerAd ad);

    void onError(int code, String message);
}
