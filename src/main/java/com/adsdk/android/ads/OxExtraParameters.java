/*
 * Holds process-wide extra key-value parameters: addExtraParameterMap writes into one shared
 * static HashMap without locking, and getExtraParameterMap returns that same map.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import com.adsdk.core.AdLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置其他参数的 map
 */
public class OxExtraParameters {
    public static final String PRILAREN_DDL = "prilaren_ddl";
    private static Map<String, String> oxExtraParameterMap = new HashMap<>();

    private OxExtraParameters() {
        oxExtraParameterMap = new HashMap<>();
    }

    public static void addExtraParameterMap(String key, String value) {
        // A null or empty key or value only triggers a warning; the pair is still stored, and a
        // repeated key replaces its old value.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLogger.logWarning("Extra Parameter key or value is empty key: " + key + ", value : " + value);
        }
        oxExtraParameterMap.put(key, value);
    }

    public static Map<String, String> getExtraParameterMap() {
        return oxExtraParameterMap;
    }

}
