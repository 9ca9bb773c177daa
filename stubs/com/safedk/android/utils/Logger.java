// Stand-in for SafeDK's Logger, not the SDK: the SDK can't be had here as a usable jar.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("StandIn.SafeDK", message);
    }
}
