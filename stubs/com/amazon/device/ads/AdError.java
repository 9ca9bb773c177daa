// Stand-in for the Amazon APS SDK, not the SDK: it cannot be had here as a usable jar.
package com.amazon.device.ads;

public class AdError {
    static final int INVALID_REQUEST = 1;
    static final int NO_FILL = 2;

    private final int code;
    private final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
