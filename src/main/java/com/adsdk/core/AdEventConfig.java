package com.adsdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which SDK events are sent at which remote event level, which ones are always sent, and which
 * ones are counted. The code an app passes to OxAdSdkManager.getFrequencyOfEvent is the event's
 * position in countedEvents: 0 Ad_Show, 1 Ad_Impression, 2 Ad_Click, 3 Ad_Close,
 * 4 Ad_GottenCredit, 5 Ad_Impression_Revenue.
 */
public final class AdEventConfig {

    public static final List<String> countedEvents = Collections.unmodifiableList(Arrays.asList(
            "Ad_Show", "Ad_Impression", "Ad_Click", "Ad_Close", "Ad_GottenCredit", "Ad_Impression_Revenue"));

    /** Consent and revenue events: sent whatever the remote event level. */
    private static final List<String> DIRECT_EVENTS = Arrays.asList(
            "show_sdk_consent_init", "show_sdk_consent_privacy", "click_sdk_consent_save_accept",
            "click_sdk_consent_more", "consent_gdpr_yes", "consent_gdpr_no",
            "Ad_Impression_Revenue", "Total_Ads_Revenue_001", "Total_Ads_Revenue_m", "Total_Ads_Revenue_n",
            "AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent", "AdLTV_OneDay_Top30Percent",
            "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent");

    /** Level 1: the SDK start and the ad lifecycle; 2: adapters, caches and bidders; 3: diagnostics. */
    public static final Map<Integer, List<String>> eventLevels = new HashMap<>();

    static {
        eventLevels.put(1, Arrays.asList("Init_Sdk", "Ad_Request", "Ad_Loaded", "Ad_Failed", "Ad_Show",
                "Ad_Show_Failed", "Ad_Impression", "Ad_Click", "Ad_Close", "Ad_GottenCredit"));
        eventLevels.put(2, Arrays.asList("Init_Pangle_Sdk", "Ad_Adapter_Request", "Ad_Adapter_Loaded",
                "Ad_Adapter_Failed", "Ad_Adapter_Impression", "Ad_Adapter_Click", "Ad_Adapter_Close",
                "Ad_Adapter_GottenCredit", "Ad_Adapter_Show_Failed", "Ad_Showing", "Ad_Showing_Reason",
                "Aps_Request", "Aps_Finish", "Listener_Interrupt", "Ad_Memory_Limited", "Delete_Expire_Ad",
                "Delete_Replace_Ad"));
        eventLevels.put(3, Arrays.asList("Ad_Adapter_Close_Test", "Ad_Activity_Record_Test",
                "Ad_Firebase_Config_Change", "Ad_Get_Install_Day_Error", "Ad_User_Value",
                "Ad_User_Value_Error", "Ad_User_Value_Segment"));
    }

    private AdEventConfig() {
    }

    /** Null for a code that names no counted event. */
    public static String getEventName(int event) {
        return event >= 0 && event < countedEvents.size() ? countedEvents.get(event) : null;
    }

    public static boolean isDirectEvent(String eventName) {
        return DIRECT_EVENTS.contains(eventName);
    }
}
