// Stand-in for the Adjust SDK's Adjust class, not the SDK: the SDK can't be had here as a usable jar.
package com.adjust.sdk;

import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

public final class Adjust {
    static final String TAG = "StandIn.Adjust";

    private static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    private static final List<AdjustAdRevenue> adRevenues = new CopyOnWriteArrayList<>();
    private static volatile AdjustAttribution attribution;
    private static volatile String adid;

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
        Log.i(TAG, "trackEvent " + event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
        Log.i(TAG, "trackAdRevenue " + adRevenue);
    }

    /** Posts the attribution a test set; while there is none (not attributed yet) the listener is not called. */
    public static void getAttribution(OnAttributionReadListener listener) {
        final AdjustAttribution current = attribution;
        if (current != null) {
            StandIn.post(() -> listener.onAttributionRead(current));
        }
    }

    /** Posts the adid a test set, or null. */
    public static void getAdid(OnAdidReadListener listener) {
        final String current = adid;
        StandIn.post(() -> listener.onAdidRead(current));
    }

    // For tests.

    public static List<AdjustEvent> getTrackedEvents() {
        return Collections.unmodifiableList(events);
    }

    public static List<AdjustAdRevenue> getTrackedAdRevenues() {
        return Collections.unmodifiableList(adRevenues);
    }

    public static void setAttribution(AdjustAttribution value) {
        attribution = value;
    }

    public static void setAdid(String value) {
        adid = value;
    }

    public static void reset() {
        events.clear();
        adRevenues.clear();
        attribution = null;
        adid = null;
    }
}
