/*
 * Holds the event-name strings, remote-config keys and daily-level codes used across the plugin.
 * It also converts between a JSON string and the six top-N flags of IaaValueLtv: toIaaValueLtv
 * reads them and toJson writes them. Four read-only lists, one for each destination, say which
 * event names belong to it. Each list is a getter over a private mutable list, so callers get the
 * same instance on every read and cannot add to it without a cast.
 */
package com.adsdk.oxdiscoveryplugin

import org.json.JSONObject

/**
 * Several lists at the bottom of this file hold this name, so changing its value changes every
 * list that contains it.
 */
internal const val EVENT_AD_IMPRESSION_REVENUE = "Ad_Impression_Revenue"

internal const val EVENT_TOTAL_ADS_REVENUE_001 = "Total_Ads_Revenue_001"
internal const val EVENT_TOTAL_ADS_REVENUE_M = "Total_Ads_Revenue_m"
internal const val EVENT_TOTAL_ADS_REVENUE_N = "Total_Ads_Revenue_n"
/**
 * EVENT_TOTAL_ADS_REVENUE_FB is in none of the four destination lists below.
 */
internal const val EVENT_TOTAL_ADS_REVENUE_FB = "total_ads_revenue_fb"

internal const val EVENT_TOP10 = "AdLTV_OneDay_Top10Percent"
internal const val EVENT_TOP20 = "AdLTV_OneDay_Top20Percent"
internal const val EVENT_TOP30 = "AdLTV_OneDay_Top30Percent"
internal const val EVENT_TOP40 = "AdLTV_OneDay_Top40Percent"
internal const val EVENT_TOP50 = "AdLTV_OneDay_Top50Percent"
internal const val EVENT_TOP60 = "AdLTV_OneDay_Top60Percent"

internal const val CONFIG_ADS_REVENUE_THRESHOLD_N = "ads_revenue_threshold_n"
internal const val CONFIG_ADS_REVENUE_THRESHOLD_M = "ads_revenue_threshold_m"
internal const val CONFIG_ADSDK_FB_THRESHOLD = "adsdk_fb_threshold"

internal const val CONFIG_TOP10 = "s_ad_top10percent"
internal const val CONFIG_TOP20 = "s_ad_top20percent"
internal const val CONFIG_TOP30 = "s_ad_top30percent"
internal const val CONFIG_TOP40 = "s_ad_top40percent"
internal const val CONFIG_TOP50 = "s_ad_top50percent"
internal const val CONFIG_TOP60 = "s_ad_top60percent"

/**
 * OxDiscoveryPlugin.onDailyLevelChanged maps input 1 to MEDIUM and 2 to HIGH, so these values
 * equal the inputs they stand for.
 */
internal const val DAILY_LEVEL_MEDIUM = 1
internal const val DAILY_LEVEL_HIGH = 2

/**
 * A null or empty receiver returns a freshly built IaaValueLtv whose flags are left as
 * constructed. A non-empty string that is not valid JSON makes JSONObject throw JSONException,
 * which reaches the caller.
 */
internal fun String?.toIaaValueLtv(): IaaValueLtv {
    val ltv = IaaValueLtv()

    if (this.isNullOrEmpty()) {
        return ltv
    }

    // json -> object
    val json = JSONObject(this)

    // optBoolean gives false for a missing or non-boolean key. So "{\"top10\":true}" sets isTop10
    // to true and the other five flags to false.
    with(ltv) {
        isTop10 = json.optBoolean("top10")
        isTop20 = json.optBoolean("top20")
        isTop30 = json.optBoolean("top30")
        isTop40 = json.optBoolean("top40")
        isTop50 = json.optBoolean("top50")
        isTop60 = json.optBoolean("top60")
    }

    return ltv
}

/**
 * Writes the same six keys that toIaaValueLtv reads, so a round trip keeps every flag.
 */
internal fun IaaValueLtv.toJson(): String {
    val json = JSONObject()
    json.put("top10", isTop10)
    json.put("top20", isTop20)
    json.put("top30", isTop30)
    json.put("top40", isTop40)
    json.put("top50", isTop50)
    json.put("top60", isTop60)

    return json.toString()
}

/**
 * This list is private and mutable, and only the List-typed getter below exposes it.
 */
private val FIREBASE_EVENTS = mutableListOf(
    EVENT_TOP10,
    EVENT_TOP20,
    EVENT_TOP30,
    EVENT_TOP40,
    EVENT_TOP50,
    EVENT_TOP60,
    EVENT_AD_IMPRESSION_REVENUE,
    EVENT_TOTAL_ADS_REVENUE_001,
    EVENT_TOTAL_ADS_REVENUE_M,
    EVENT_TOTAL_ADS_REVENUE_N
)

/**
 * The Firebase list holds ten names: the six top-percent events and four revenue events.
 */
internal val firebaseEvents: List<String> get() = FIREBASE_EVENTS

/**
 * The Facebook list holds eight names and leaves out the M and N total-revenue events.
 */
private val FACEBOOK_EVENTS = mutableListOf(
    EVENT_AD_IMPRESSION_REVENUE,
    EVENT_TOTAL_ADS_REVENUE_001,
    EVENT_TOP10,
    EVENT_TOP20,
    EVENT_TOP30,
    EVENT_TOP40,
    EVENT_TOP50,
    EVENT_TOP60,
)

internal val facebookEvents: List<String> get() = FACEBOOK_EVENTS

/**
 * The TA and Adjust lists each hold only the impression-revenue event.
 */
private val TA_EVENTS = mutableListOf(
    EVENT_AD_IMPRESSION_REVENUE
)

internal val TAEvents: List<String> get() = TA_EVENTS

private val ADJUST_EVENTS = mutableListOf(
    EVENT_AD_IMPRESSION_REVENUE
)

internal val adjustEvents: List<String> get() = ADJUST_EVENTS
