// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

public final class AdInspectorError extends AdError {
    public AdInspectorError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
