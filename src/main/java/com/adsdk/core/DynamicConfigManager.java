package com.adsdk.core;

import android.content.Context;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dynamic ratio configuration manager with install-day segmentation.
 * Supports dynamic configuration parsing and natural install day calculation.
 * Provides segmented data support where different install-day ranges can have different configuration values.
 * Singleton pattern with lazy initialization using double-checked locking.
 */
public class DynamicConfigManager {

    /**
     * Maps key to install day to the items in the order they were parsed.
     */
    public final Map<String, Map<Integer, List<RatioItem>>> configs = new HashMap<>();
    /**
     * Holds the same data as configs, keyed by item ID for lookups. indexConfig keeps it in step.
     */
    public final Map<String, Map<Integer, Map<String, Float>>> ratios = new HashMap<>();
    /**
     * Configured days per key in ascending order. resolveInstallDay relies on this order.
     */
    public final Map<String, List<Integer>> installDayIndex = new HashMap<>();
    public Context context;
    public static volatile DynamicConfigManager instance;

    /**
     * Get singleton instance with double-checked locking.
     *
     * @return DynamicConfigManager instance
     */
    public static DynamicConfigManager getInstance() {
        if (instance == null) {
            synchronized (DynamicConfigManager.class) {
                if (instance == null) {
                    instance = new DynamicConfigManager();
                }
            }
        }
        return instance;
    }

    public DynamicConfigManager() {
        AdLogger.logDebug("DynamicConfigManager initialized");
    }

    /**
     * Initialize with application context for install date access.
     * Must be called before using natural install day calculation.
     *
     * @param context Application context (Activity context will be converted to application context)
     */
    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
            AdLogger.logDebug("DynamicConfigManager initialized with context");
        }
    }

    /**
     * Parse day configuration string into structured data.
     * Supports formats like "0:{A:0.8,B:0.2}" or "3:{A:0.5,C:0.5}"
     *
     * @param dayConfig Raw configuration string
     * @return Map of install day to list of ratio items, or null if parsing fails
     */
    public final Map<Integer, List<RatioItem>> parseDayConfig(String dayConfig) {
        // Null or blank input gives null, the same result as a format error.
        if (dayConfig == null || dayConfig.trim().isEmpty()) {
            return null;
        }

        Map<Integer, List<RatioItem>> result = new HashMap<>();

        // Day segments separated by ';', e.g. 0:{A:0.1,B:0.2};2:{P:0.1,Q:0.2}
        String[] dayDataArray = dayConfig.split(";");
        for (String dayData : dayDataArray) {
            dayData = dayData.trim();
            if (dayData.isEmpty()) {
                continue;
            }

            // 解析安装天数
            int colonIndex = dayData.indexOf(":");
            // Rejects a segment with no colon and one with an empty day, such as ":{A:1}".
            if (colonIndex <= 0) {
                AdLogger.logWarning("Invalid day config format: " + dayData);
                // A single bad segment discards the whole config, not just that day.
                return null;
            }

            String dayStr = dayData.substring(0, colonIndex).trim();
            // Everything after the first colon, so the item colons in "0:{A:0.8}" stay in place.
            String itemsStr = dayData.substring(colonIndex + 1).trim();

            // 去掉花括号
            if (itemsStr.startsWith("{") && itemsStr.endsWith("}")) {
                // Braces are optional, so "0:A:0.8" parses the same as "0:{A:0.8}".
                itemsStr = itemsStr.substring(1, itemsStr.length() - 1).trim();
            }

            // 解析安装天数
            int installDay;
            try {
                installDay = Integer.parseInt(dayStr);
                if (installDay < 0) {
                    AdLogger.logWarning("Install day must be non-negative: " + dayStr);
                    return null;
                }
            } catch (NumberFormatException e) {
                AdLogger.logWarning("Invalid install day format: " + dayStr);
                return null;
            }

            // 解析项目列表
            List<RatioItem> items = parseItems(itemsStr);
            // A day with no items, such as "0:{}", fails the whole config.
            if (items == null || items.isEmpty()) {
                AdLogger.logWarning("Failed to parse config content for day " + installDay);
                return null;
            }

            // If a day appears twice, the later segment replaces the earlier one.
            result.put(installDay, items);
        }

        // Can be empty when every segment was blank, such as ";;". addConfig rejects that case.
        return result;
    }

    /**
     * Parse items string into list of RatioItem objects.
     * Format: "itemId1:ratio1,itemId2:ratio2"
     *
     * @param itemsStr Items configuration string
     * @return List of RatioItem objects, or null if parsing fails
     */
    public final List<RatioItem> parseItems(String itemsStr) {
        List<RatioItem> items = new ArrayList<>();
        if (itemsStr == null || itemsStr.trim().isEmpty()) {
            // Returns an empty list here but null on format errors. parseDayConfig treats both as
            // failure.
            return items;
        }
        String[] cfgArray = itemsStr.split(",");
        for (String config : cfgArray) {
            config = config.trim();
            if (config.isEmpty()) {
                continue;
            }
            String[] parts = config.split(":");
            // "A:0.5:1" gives three parts and "A:" gives one, because split drops trailing empty
            // strings. Both are rejected.
            if (parts.length != 2) {
                AdLogger.logWarning("Invalid config item format: " + config);
                return null;
            }
            String itemId = parts[0].trim();
            String ratioStr = parts[1].trim();
            if (itemId.isEmpty()) {
                AdLogger.logWarning("Config item ID is empty: " + config);
                return null;
            }
            try {
                // No range check: negatives, "NaN" and "1e3" are all accepted, and ratios need not
                // add up to 1.
                float ratio = Float.parseFloat(ratioStr);
                items.add(new RatioItem(itemId, ratio));
            } catch (NumberFormatException e) {
                AdLogger.logWarning("Invalid ratio format: " + ratioStr);
                return null;
            }
        }

        return items;
    }

    /**
     * 添加或更新配置
     * @param key 配置键值
     * @param cfgStr 日期配置字符串 (如: "0:{A:0.8,B:0.2};3:{A:0.5,C:0.5}")
     * @return true 如果配置添加成功，false 如果配置格式错误
     */
    public boolean addConfig(String key, String cfgStr) {
        if (key == null || key.trim().isEmpty()) {
            AdLogger.logWarning("DynamicConfigManager: key cannot be null or empty");
            return false;
        }

        Map<Integer, List<RatioItem>> parsedConfig = parseDayConfig(cfgStr);
        if (parsedConfig == null || parsedConfig.isEmpty()) {
            AdLogger.logWarning("DynamicConfigManager: failed to parse config for key=" + key);
            return false;
        }

        // Replaces the whole config for the key. Days from an earlier config are not merged in.
        configs.put(key, parsedConfig);

        // Must follow the put so that ratios and installDayIndex match configs for this key.
        indexConfig(key, parsedConfig);

        AdLogger.logDebug("DynamicConfigManager: config added/updated for key=" + key +
                ", installDays=" + parsedConfig.size());
        logConfigDetails(key);

        return true;
    }

    /**
     * Index configuration for fast lookup.
     * Creates optimized data structures for efficient ratio queries.
     *
     * @param key Configuration key
     * @param dayConfig Parsed day configuration
     */
    public final void indexConfig(String key, Map<Integer, List<RatioItem>> dayConfig) {
        Map<Integer, Map<String, Float>> indexedRatios = new HashMap<>();

        for (Map.Entry<Integer, List<RatioItem>> entry : dayConfig.entrySet()) {
            int installDay = entry.getKey();
            List<RatioItem> items = entry.getValue();

            Map<String, Float> itemRatios = new HashMap<>();
            for (RatioItem item : items) {
                // If an item ID repeats within a day, the last ratio wins here, while configs
                // keeps both entries.
                itemRatios.put(item.getItemId(), item.getRatio());
            }

            indexedRatios.put(installDay, itemRatios);
        }

        ratios.put(key, indexedRatios);

        List<Integer> sortedDays = new ArrayList<>(dayConfig.keySet());
        Collections.sort(sortedDays);
        installDayIndex.put(key, sortedDays);
    }

    /**
     * Get ratio value for specific configuration key and item ID based on natural install days.
     *
     * @param key Configuration key
     * @param itemId Item ID
     * @return Ratio value, or 0.0f if not configured
     */
    public float getRatio(String key, String itemId) {
        int naturalInstallDays = getNaturalInstallDays();
        return getRatioForDay(key, naturalInstallDays, itemId);
    }

    /**
     * Get ratio value for specific configuration key, install day, and item ID.
     * Finds the largest installDay that is <= current installDay.
     *
     * @param key Configuration key
     * @param installDay Current install day
     * @param itemId Item ID
     * @return Ratio value, or 0.0f if not configured
     */
    public float getRatioForDay(String key, int installDay, String itemId) {
        if (key == null || itemId == null) {
            return 0.0f;
        }

        Map<Integer, Map<String, Float>> indexedRatios = ratios.get(key);
        if (indexedRatios == null || indexedRatios.isEmpty()) {
            return 0.0f;
        }

        // With days [0,3,7], day 5 resolves to 3 and day 10 resolves to 7.
        int effectiveDay = resolveInstallDay(key, installDay);
        Map<String, Float> itemRatios = indexedRatios.get(effectiveDay);
        // A day below the smallest configured day resolves to itself and has no entry here. With
        // days [2,5], day 1 gives 0.0f.
        if (itemRatios == null) {
            return 0.0f;
        }

        Float ratio = itemRatios.get(itemId);
        return ratio != null ? ratio : 0.0f;
    }

    public int getNaturalInstallDays() {
        // Before init, this returns day 0, so lookups use the day-0 config, or nothing when the
        // smallest day is above 0.
        if (context == null) {
            AdLogger.logWarning("DynamicConfigManager context is null");
            AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : DynamicConfigManager context is null");
            return 0;
        }

        return InstallDaysHelper.getNaturalInstallDays(context);
    }

    /**
     * Get item IDs for specific configuration key at current natural install day.
     *
     * @param key Configuration key
     * @return List of item IDs
     */
    public List<String> getItemIds(String key) {
        int currentDay = getNaturalInstallDays();
        return getItemIdsForDay(key, currentDay);
    }

    /**
     * Get item IDs for specific configuration key and install day.
     *
     * @param key Configuration key
     * @param installDay Install day
     * @return List of item IDs
     */
    public List<String> getItemIdsForDay(String key, int installDay) {
        Map<Integer, Map<String, Float>> indexedRatios = ratios.get(key);
        if (indexedRatios == null || indexedRatios.isEmpty()) {
            return new ArrayList<>();
        }

        int effectiveDay = resolveInstallDay(key, installDay);
        Map<String, Float> itemRatios = indexedRatios.get(effectiveDay);
        if (itemRatios == null) {
            return new ArrayList<>();
        }

        // Returns a new list in HashMap order, which need not match the order in the config.
        return new ArrayList<>(itemRatios.keySet());
    }

    /**
     * Resolve effective install day for configuration.
     * Finds the largest installDay that is <= current installDay.
     *
     * @param key Configuration key
     * @param currentInstallDay Current install day
     * @return Effective install day for configuration lookup
     */
    public final int resolveInstallDay(String key, int currentInstallDay) {
        List<Integer> installDays = installDayIndex.get(key);
        if (installDays == null || installDays.isEmpty()) {
            // A key with no config resolves to day 0. The caller then finds no ratios for it
            // anyway.
            return 0;
        }

        // Check if current install day is smaller than the smallest configured day
        int smallestDay = installDays.get(0);
        if (currentInstallDay < smallestDay) {
            // Return current install day, will use default values
            return currentInstallDay;
        }

        // Find the largest installDay that is <= currentInstallDay
        for (int i = installDays.size() - 1; i >= 0; i--) {
            int day = installDays.get(i);
            if (day <= currentInstallDay) {
                return day;
            }
        }

        // Fallback: return the smallest configured day
        return installDays.get(0);
    }

    /**
     * Get configuration count.
     *
     * @return Number of loaded configurations
     */
    public int getConfigCount() {
        return configs.size();
    }

    /**
     * Log configuration details for debugging.
     *
     * @param key Configuration key
     */
    public final void logConfigDetails(String key) {
        Map<Integer, List<RatioItem>> config = configs.get(key);
        if (config != null) {
            AdLogger.logDebug("Config details for " + key + ":");
            for (Map.Entry<Integer, List<RatioItem>> entry : config.entrySet()) {
                int installDay = entry.getKey();
                List<RatioItem> items = entry.getValue();
                StringBuilder sb = new StringBuilder();
                sb.append("  Day ").append(installDay).append(": ");
                for (RatioItem item : items) {
                    sb.append(item.getItemId()).append(":").append(item.getRatio()).append(" ");
                }
                AdLogger.logDebug(sb.toString());
            }
        }
    }

    /**
     * Log current status for debugging.
     */
    public void logStatus() {
        AdLogger.logDebug("=== DynamicConfigManager Status ===");
        AdLogger.logDebug("Total configs: " + getConfigCount());
        for (Map.Entry<String, Map<Integer, List<RatioItem>>> entry : configs.entrySet()) {
            String key = entry.getKey();
            Map<Integer, List<RatioItem>> config = entry.getValue();
            AdLogger.logDebug("Key: " + key);
            AdLogger.logDebug("  Install days: " + installDayIndex.get(key));
            for (Map.Entry<Integer, List<RatioItem>> dayEntry : config.entrySet()) {
                int day = dayEntry.getKey();
                List<RatioItem> items = dayEntry.getValue();
                AdLogger.logDebug("  Day " + day + ": " + items.size() + " items");
                for (RatioItem item : items) {
                    AdLogger.logDebug("    " + item);
                }
            }
        }
        AdLogger.logDebug("==================================");
    }
}
