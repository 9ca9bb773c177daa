// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.core.util;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    private HandlerCompat() {
    }

    public static Handler create(Looper looper) {
        return new Handler(looper);
    }
}
