// Stand-in for the Google User Messaging Platform, not the library: it cannot be had here as a usable jar.
package com.google.android.ump;

/** The stand-in's one setting: what an update answers. Tests set it; reset() restores a new user. */
public final class UmpStandIn {
    public static final int ERROR_INTERNAL = 1;
    /** Status an update gives a user who has not consented yet: REQUIRED (in a region that asks) by default. */
    public static int statusAfterUpdate = ConsentInformation.ConsentStatus.REQUIRED;
    /** When set, an update fails with it. */
    public static FormError updateError;
    static int status = ConsentInformation.ConsentStatus.UNKNOWN;
    /** Forms shown so far. */
    public static int formsShown;

    private UmpStandIn() {
    }

    public static void reset() {
        statusAfterUpdate = ConsentInformation.ConsentStatus.REQUIRED;
        updateError = null;
        status = ConsentInformation.ConsentStatus.UNKNOWN;
        formsShown = 0;
    }
}
