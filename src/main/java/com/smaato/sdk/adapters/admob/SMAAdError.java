package com.smaato.sdk.adapters.admob;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

/**
 * Errors the Smaato adapters report to AdMob, in the same domain as their mapped SDK errors.
 */
public final class SMAAdError {
    private static final String DOMAIN = "com.smaato.android.sdk";

    private SMAAdError() {
    }

    public static AdError createInvalidRequestError(@NonNull final String message) {
        return new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, message, DOMAIN);
    }
}
