// Stand-in settings shared by the stand-ins of outside SDKs in stubs/: not any SDK's code. Tests set them.
package standin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class StandIn {
    public static final String NETWORK = "StandIn";
    /** Revenue that every filled ad carries; 0 until a test sets it. */
    public static double revenue = 0;
    public static String precision = "exact";
    /** Ad unit ids that answer no fill. */
    public static final Set<String> noFill = new HashSet<>();

    private StandIn() {
    }

    public static boolean isNoFill(String adUnitId) {
        return adUnitId != null && noFill.contains(adUnitId);
    }

    public static boolean isInvalid(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty();
    }

    public static String creativeId(String adUnitId) {
        return "creative-" + adUnitId;
    }

    /** Posts to the main Looper, never running inside the caller's call. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void reset() {
        revenue = 0;
        precision = "exact";
        noFill.clear();
    }
}
