package com.adsdk.oxdiscoveryplugin

import android.content.Context
import android.os.Bundle
import java.util.Calendar

/**
 * Derives the value events of each paid impression, revenues in USD: Ad_Impression_Revenue; a
 * Total_Ads_Revenue event each time its cache of summed revenue reaches its threshold (the cache
 * then starts again from 0); and each AdLTV_OneDay_TopNNPercent event once a day, when the day's
 * revenue reaches its threshold. Thresholds come from remote config; one that is not set (0)
 * sends nothing, except Total_Ads_Revenue_001, whose threshold is 0.01. Every event goes through
 * OxDiscoveryPlugin.trackEvent. PrefManager must be ready (OxDiscoveryPlugin's entry points).
 */
object OxAdValueUtils {
    private const val PARAM_REVENUE = "revenue"
    private const val MICROS = 1_000_000.0

    fun logImpressionRevenue(context: Context, bundle: Bundle) {
        logRevenue(context, bundle)
    }

    /**
     * AdMob gives its revenue in micros, as a long, and through AdMob mediation: the bundle gets
     * the revenue in USD, as the other paths give it, and the mediation that Adjust reads.
     */
    fun logAdmobImpressionRevenue(context: Context, bundle: Bundle) {
        bundle.putDouble(PARAM_REVENUE, bundle.getLong(PARAM_REVENUE) / MICROS)
        bundle.putString("mediation", "Admob")
        logRevenue(context, bundle)
    }

    fun logAdmobImpressionRevenue(
        context: Context, placement: String?, adUnitId: String?, formatName: String?,
        adNetwork: String?, valueMicros: Long, precisionType: Int, coreLevel: Int
    ) {
        val bundle = Bundle()
        bundle.putLong(PARAM_REVENUE, valueMicros)
        bundle.putText("placement", placement)
        bundle.putString("precisionType", precisionType.toString())
        bundle.putText("networkName", adNetwork)
        bundle.putText("adUnitIdentifier", adUnitId)
        bundle.putText("adformat", formatName)
        bundle.putInt("core_level", coreLevel)
        logAdmobImpressionRevenue(context, bundle)
    }

    fun logMaxImpressionRevenue(context: Context, bundle: Bundle) {
        logRevenue(context, bundle)
    }

    fun logMaxImpressionRevenue(
        context: Context, placement: String?, revenue: Double, countryCode: String?,
        adUnitId: String?, networkName: String?, networkPlacement: String?, creativeId: String?,
        adPlacement: String?, formatLabel: String?, coreLevel: Int
    ) {
        val bundle = Bundle()
        bundle.putText("adUnitIdentifier", adUnitId)
        bundle.putText("networkName", networkName)
        bundle.putText("networkPlacement", networkPlacement)
        bundle.putText("creativeIdentifier", creativeId)
        bundle.putText("placement", if (adPlacement.isNullOrEmpty()) placement else adPlacement)
        bundle.putDouble(PARAM_REVENUE, revenue)
        bundle.putText("adformat", formatLabel)
        bundle.putText("country", countryCode)
        bundle.putInt("core_level", coreLevel)
        logMaxImpressionRevenue(context, bundle)
    }

    /**
     * Adds what the plugins read from an event's "revenue": "value" and "aro_revenue" with
     * "currency", and Adjust's "event_type": 3 (event and ad revenue) for Ad_Impression_Revenue,
     * 1 (event) for the others.
     */
    fun handlerEventValue(eventName: String, params: Bundle) {
        val revenue = params.getDouble(PARAM_REVENUE)
        params.putDouble("value", revenue)
        params.putDouble("aro_revenue", revenue)
        params.putString("currency", "USD")
        params.putInt("event_type", if (eventName == EVENT_AD_IMPRESSION_REVENUE) 3 else 1)
    }

    private fun logRevenue(context: Context, bundle: Bundle) {
        val revenue = bundle.getDouble(PARAM_REVENUE)
        OxDiscoveryPlugin.trackEvent(context, EVENT_AD_IMPRESSION_REVENUE, bundle)

        PrefManager.troasCache001 =
            addToCache(context, EVENT_TOTAL_ADS_REVENUE_001, PrefManager.troasCache001, revenue, 0.01)
        PrefManager.troasCacheM = addToCache(
            context, EVENT_TOTAL_ADS_REVENUE_M, PrefManager.troasCacheM, revenue,
            OxDiscoveryPlugin.getRcDouble(CONFIG_ADS_REVENUE_THRESHOLD_M, 0.0)
        )
        PrefManager.troasCacheN = addToCache(
            context, EVENT_TOTAL_ADS_REVENUE_N, PrefManager.troasCacheN, revenue,
            OxDiscoveryPlugin.getRcDouble(CONFIG_ADS_REVENUE_THRESHOLD_N, 0.0)
        )
        PrefManager.troasCacheFB = addToCache(
            context, EVENT_TOTAL_ADS_REVENUE_FB, PrefManager.troasCacheFB, revenue,
            OxDiscoveryPlugin.getRcDouble(CONFIG_ADSDK_FB_THRESHOLD, 0.0)
        )

        logDailyValue(context, revenue)
    }

    /** Returns the new cache: 0 once the event is sent, otherwise the sum. */
    private fun addToCache(context: Context, eventName: String, cache: Float, revenue: Double, threshold: Double): Float {
        val total = cache + revenue
        if (threshold <= 0 || total < threshold) {
            return total.toFloat()
        }
        OxDiscoveryPlugin.trackEvent(context, eventName, revenueBundle(total))
        return 0f
    }

    /**
     * The day's revenue is kept in micros (iaaValue) with the time of the last impression
     * (iaaLastTime); the first impression of another calendar day starts it and the sent flags
     * (iaaLtvValue) again.
     */
    private fun logDailyValue(context: Context, revenue: Double) {
        val now = System.currentTimeMillis()
        val sameDay = dayOf(PrefManager.iaaLastTime) == dayOf(now)
        val ltv = if (sameDay) PrefManager.iaaLtvValue.toIaaValueLtv() else IaaValueLtv()
        val value = (if (sameDay) PrefManager.iaaValue else 0L) + (revenue * MICROS).toLong()
        PrefManager.iaaValue = value
        PrefManager.iaaLastTime = now

        val dayRevenue = value / MICROS
        listOf(
            Triple(EVENT_TOP10, CONFIG_TOP10, ltv::isTop10),
            Triple(EVENT_TOP20, CONFIG_TOP20, ltv::isTop20),
            Triple(EVENT_TOP30, CONFIG_TOP30, ltv::isTop30),
            Triple(EVENT_TOP40, CONFIG_TOP40, ltv::isTop40),
            Triple(EVENT_TOP50, CONFIG_TOP50, ltv::isTop50),
            Triple(EVENT_TOP60, CONFIG_TOP60, ltv::isTop60)
        ).forEach { (eventName, configKey, sent) ->
            val threshold = OxDiscoveryPlugin.getRcDouble(configKey, 0.0)
            if (!sent.get() && threshold > 0 && dayRevenue >= threshold) {
                sent.set(true)
                OxDiscoveryPlugin.trackEvent(context, eventName, revenueBundle(dayRevenue))
            }
        }
        PrefManager.iaaLtvValue = ltv.toJson()
    }

    /** -1 (no time stored yet) is no day. */
    private fun dayOf(time: Long): Int {
        if (time < 0) {
            return -1
        }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
    }

    private fun revenueBundle(revenue: Double): Bundle {
        val bundle = Bundle()
        bundle.putDouble(PARAM_REVENUE, revenue)
        return bundle
    }

    private fun Bundle.putText(key: String, value: String?) {
        if (!value.isNullOrEmpty()) {
            putString(key, value)
        }
    }
}
