// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.util.Log;

import standin.StandIn;

public final class PAGSdk {
    private PAGSdk() {
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        Log.d("StandIn-Pangle", "init appId=" + config.appId + " consent=" + config.paConsent);
        StandIn.post(callback::success);
    }
}
