// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
    public PAGRewardedRequest() {
    }
}
