/*
 * Static device, app and manifest helpers with no state. Several of them catch exceptions and
 * answer a fallback of null, -1 or false, so callers test the result instead of catching. The
 * memory helpers report MB. getAvailableMemory, the lower of the app and device figures, is what
 * OxRemoteConfigHelper.isMemoryLimitReached compares with its limit. The device figure takes its
 * context from OxAdSdkManager rather than a parameter.
 */
package com.adsdk.android.ads.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * App, device and manifest helpers.
 */
public final class AppUtils {

    /**
     * 1024 * 1024 = 1048576 bytes, well within int range before widening to long.
     */
    private static final long MB = 1024 * 1024;

    private AppUtils() {
    }

    /** A manifest meta-data value as text, or null when absent. */
    public static String getStringMeta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares none for the app.
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            // An int value 5 gives "5", and a boolean true gives "true".
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isWebViewInstalled(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A second process of the app that uses WebView needs a data directory of its own (Android 9+).
     */
    public static void handleWebView(Context context) {
        // WebView.setDataDirectorySuffix and Application.getProcessName both need Android 9 (API
        // 28).
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String processName = Application.getProcessName();
        // The main process, named after the package, keeps the default directory; a process such
        // as "com.app:ads" gets its own name as the suffix.
        if (processName != null && !processName.equals(context.getPackageName())) {
            try {
                // Must run before WebView is first used in this process.
                WebView.setDataDirectorySuffix(processName);
            } catch (IllegalStateException ignored) {
                // WebView already started in this process.
            }
        }
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** The version name as an int, or -1 when it is not a whole number. */
    public static int getVersionName(Context context) {
        try {
            String name = packageInfo(context).versionName;
            // "12" gives 12; "1.2" or "1.0.3" gives -1.
            return isNumeric(name) ? Integer.parseInt(name) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** -1 on error. */
    public static int getVersionCode(Context context) {
        try {
            // The cast keeps the low 32 bits, which hold the plain versionCode, and drops any
            // major part.
            return (int) packageInfo(context).getLongVersionCode();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            // "-3" passes; "2147483648" and " 5" fail, since parseInt takes only the int range and
            // no spaces.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isDouble(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            // parseDouble trims surrounding spaces and accepts forms such as "1e3", "NaN" and
            // "Infinity".
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The free memory (MB) of the app and the device, whichever is lower. */
    public static long getAvailableMemory() {
        // App 176 MB and device 900 MB give 176; with no context the device side is
        // Long.MAX_VALUE, so the app figure wins.
        return Math.min(getAppAvailableMemory(), getDeviceAvailableMemory());
    }

    /** MB the app's heap can still grow by. */
    public static long getAppAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, and max minus used is the room left: max 256 MB, total
        // 100 MB and free 20 MB give 176.
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / MB;
    }

    /** MB of memory the device has free; Long.MAX_VALUE before the SDK has a context. */
    public static long getDeviceAvailableMemory() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return Long.MAX_VALUE;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Bytes become MB by integer division, so the remainder is dropped.
        return info.availMem / MB;
    }

    public static String getAppName(Context context) {
        try {
            CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
            return label == null ? null : label.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getScreenWidthInDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // 1080 px at density 2.625 gives 411 dp after truncation.
        return (int) (metrics.widthPixels / metrics.density);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // With no active network the capability lookup returns null, which gives false.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // NET_CAPABILITY_INTERNET means the network claims internet access, not that the access
        // was validated.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
