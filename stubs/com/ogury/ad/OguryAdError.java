// Stand-in for the Ogury SDK, not the SDK: it cannot be had here as a usable jar.
package com.ogury.ad;

public class OguryAdError {
    public static final int NO_INTERNET_CONNECTION = 1;
    public static final int NO_FILL = 2;
    public static final int INVALID_CONFIGURATION = 3;
    /** Show of an ad that is not loaded or was already shown. */
    public static final int AD_NOT_AVAILABLE = 4;

    private final int code;
    private final String message;

    public OguryAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
