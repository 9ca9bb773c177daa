/*
 * Static getters over OxRemoteConfig's default config, each reading one key with a fallback so
 * callers never see an absent value. String keys pass straight through. Per-placement keys go
 * through getPlacementValue, which parses the stored JSON and picks the placement's entry. Numeric
 * keys are interpreted here: clamped, compared with device memory or tested as bit masks. Nothing
 * is cached, so each call reads the store again, and saveGdprTool is the only method that writes
 * anywhere.
 */
package com.adsdk.android.ads.config;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprStorage;
import com.adsdk.android.ads.util.AppUtils;
import com.prilaren.ad.config.OxRemoteConfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's remote-config keys, read from the one store (OxRemoteConfig). Per-placement values are
 * JSON objects keyed by placement name, for example PangleID = {"Appid":"...","main_inter":"..."}.
 */
public final class OxRemoteConfigHelper {

    /**
     * Static use only.
     */
    private OxRemoteConfigHelper() {
    }

    /**
     * Looked up on every call rather than held in a field.
     */
    private static OxRemoteConfig config() {
        return OxRemoteConfig.getInstance().defaultRemoteConfig();
    }

    public static String getString(String key, String defaultValue) {
        return config().getString(key, defaultValue);
    }

    public static double getDouble(String key, double defaultValue) {
        return config().getDouble(key, defaultValue);
    }

    private static String getPlacementValue(String key, String placement) {
        String json = getString(key, "");
        // An unset key or a null placement returns "" without parsing.
        if (json.isEmpty() || placement == null) {
            return "";
        }
        try {
            // For PangleID = {"main_inter":"x"}, placement "main_inter" gives "x" and "splash"
            // gives ""; a non-string value comes back as its text.
            return new JSONObject(json).optString(placement, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPangleID(String placement) {
        return getPlacementValue("PangleID", placement);
    }

    public static String getExploredConfig(String placement) {
        return getPlacementValue("ExploredConfig", placement);
    }

    /** "placement:ids" */
    public static String getAlternateID(String placement) {
        return getPlacementValue("AlternateID", placement);
    }

    public static String getShowStrategy(String placement) {
        return getPlacementValue("ShowStrategy", placement);
    }

    public static String getIsExploredCacheModel() {
        return getString("ExploredCacheModel", "");
    }

    /** "ids:style" */
    public static String getNative2InterIds() {
        return getString("Native2InterIds", "");
    }

    public static String getNative2BannerId() {
        return getString("Native2BannerId", "");
    }

    public static String getAddInterIds() {
        return getString("AddInterIds", "");
    }

    public static String getDisableInterIds() {
        return getString("DisableInterIds", "");
    }

    public static String getAddRVIds() {
        return getString("AddRVIds", "");
    }

    public static String getDisableRVIds() {
        return getString("DisableRVIds", "");
    }

    /** How many of the given ad units load at once: the remote value, at most their count. */
    public static int getParallelTasks(int count) {
        int parallel = config().getInt("ParallelTasks", 0);
        // ParallelTasks 3 with 5 units gives 3; 8 with 5 gives 5; 0 or a negative value gives all
        // 5.
        return parallel <= 0 ? count : Math.min(parallel, count);
    }

    /** Load timeout in ms; 0 or less disables it. */
    public static long getTimeoutMill() {
        return config().getLong("TimeoutMill", 0);
    }

    /** True when the device's available memory (MB) is below the remote limit for the format. */
    public static boolean isMemoryLimitReached(String format) {
        int limitMb = config().getInt("MemoryLimit_" + format, 0);
        // A limit of 0 turns the check off; a limit of 300 with 250 MB available gives true.
        return limitMb > 0 && AppUtils.getAvailableMemory() < limitMb;
    }

    public static int getEventLevel() {
        return config().getInt("EventLevel", 1);
    }

    /** Format masks: banner 1, mrec 2, interstitial 4, rewarded 8. */
    public static boolean isEventsBanned(int mask) {
        // EventsBanned 5 bans banner and interstitial: mask 4 gives true, mask 2 gives false.
        return (config().getInt("EventsBanned", 0) & mask) != 0;
    }

    public static int getGeoConsent() {
        return config().getInt("GeoConsent", 0);
    }

    public static void saveGdprTool() {
        // The default -1 means the key is unset and nothing is saved; any stored value other than
        // GOOGLE_UMP's saves MAX.
        int tool = config().getInt("GdprTool", -1);
        if (tool >= 0) {
            // Preferences are prepared with the SDK's context before the write.
            GdprStorage.instance.initPreferences(OxAdSdkManager.getInstance().getContext());
            GdprStorage.instance.saveGdprTool(tool == GDPRTool.GOOGLE_UMP.getValue() ? GDPRTool.GOOGLE_UMP : GDPRTool.MAX);
        }
    }

    public static int getDepthUserLevel() {
        return config().getInt("DepthUserLevel", Integer.MAX_VALUE);
    }

    public static String getUacCampaign() {
        return getString("UacCampaign", "");
    }

    /** A new list on each call: "key:value" items from a comma list. */
    public static List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        // An empty value splits to one empty item, which the trim check drops, so the list is
        // empty; "a:1, ,b:2" gives a:1 and b:2.
        for (String keyword : getString("Keywords", "").split(",")) {
            if (!keyword.trim().isEmpty()) {
                keywords.add(keyword.trim());
            }
        }
        return keywords;
    }

    /** Bit flags: 4 daily level, 8 deep user, 16 LTV, 32 new user. */
    public static int getAllowedKeywordType() {
        return config().getInt("AllowedKeywordType", 0);
    }

    public static double getAdLtvMedium() {
        return config().getDouble("AdLtvMedium", 0.5);
    }

    public static double getAdLtvHigh() {
        return config().getDouble("AdLtvHigh", 2.0);
    }

    public static int getDaysOfNewUser() {
        return config().getInt("DaysOfNewUser", 7);
    }
}
