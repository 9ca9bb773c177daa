// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.core;

import android.app.Application;
import android.util.Log;

public final class SmaatoSdk {
    private static String publisherId;

    private SmaatoSdk() {
    }

    public static void init(Application application, Config config, String publisherId) {
        SmaatoSdk.publisherId = publisherId;
        Log.d("StandIn-Smaato", "init publisherId=" + publisherId + " logLevel=" + config.logLevel);
    }

    public static boolean isSmaatoSdkInitialised() {
        return publisherId != null;
    }

    public static String getPublisherId() {
        return publisherId;
    }

    /** For tests: back to not initialised. */
    public static void reset() {
        publisherId = null;
    }
}
