/*
 * Public entry object for reporting ad impression revenue and custom events. Each log method drops
 * the call with an error log when context is null. Otherwise it first calls
 * PrefManager.migratePrefIfShould and then passes its arguments unchanged to the matching
 * OxAdValueUtils method. That order means any PrefManager property read during the delegated call
 * finds its storage already opened. The remaining methods forward to a remote-config helper, the
 * daily-level setter, and two event handlers.
 */
package com.adsdk.oxdiscoveryplugin

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.OxDiscoveryEventTracker
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager

object OxDiscoveryPlugin {

    /**
     * This is the Bundle form; the bundle is passed on as is, and its keys are read by
     * OxAdValueUtils.
     */
    fun logImpressionRevenue(context: Context?, bundle: Bundle) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 迁移老数据
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logImpressionRevenue(context, bundle)
    }

    fun logAdmobImpressionRevenue(context: Context?, bundle: Bundle) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 迁移老数据
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logAdmobImpressionRevenue(context, bundle)
    }

    /**
     * valueMicros is passed on unconverted, as a Long in micro units.
     */
    fun logAdmobImpressionRevenue(
        context: Context?, placement: String?, adUnitId: String?, formatName: String?,
        adNetwork: String?, valueMicros: Long, precisionType: Int, coreLevel: Int
    ) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 迁移老数据
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logAdmobImpressionRevenue(
            context, placement, adUnitId, formatName, adNetwork, valueMicros,
            precisionType, coreLevel
        )
    }

    fun logMaxImpressionRevenue(context: Context?, bundle: Bundle) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 迁移老数据
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logMaxImpressionRevenue(context, bundle)
    }

    /**
     * Unlike the Admob overload, revenue here arrives as a Double, adRevenue, rather than as
     * micros.
     */
    fun logMaxImpressionRevenue(
        context: Context?, placement: String?, adRevenue: Double, countryCode: String?,
        adUnitId: String?, networkName: String?, networkPlacement: String?, creativeId: String?,
        adPlacement: String?, formatLabel: String?,
        coreLevel: Int
    ) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 迁移老数据
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logMaxImpressionRevenue(
            context,
            placement,
            adRevenue,
            countryCode,
            adUnitId,
            networkName,
            networkPlacement,
            creativeId,
            adPlacement,
            formatLabel,
            coreLevel
        )
    }

    /**
     * This is a pure pass-through; what happens when the key is missing is decided by
     * OxRemoteConfigHelper.
     */
    fun getRcDouble(key: String, defaultValue: Double): Double {
        return OxRemoteConfigHelper.getDouble(key, defaultValue)
    }

    /**
     * Only 1 and 2 call setDailyLevel. Any other level, including 0 or a negative value, returns
     * without doing anything.
     */
    fun onDailyLevelChanged(level: Int) {
        when (level) {
            1 -> KeywordsAndUserPropertiesManager.getInstance().setDailyLevel(DAILY_LEVEL_MEDIUM)
            2 -> KeywordsAndUserPropertiesManager.getInstance().setDailyLevel(DAILY_LEVEL_HIGH)
            else -> {

            }
        }
    }

    /**
     * Calls run in order: checkPropAdId first, then OxAdValueUtils, then OxDiscoveryEventTracker.
     * Both handlers get the same Bundle object, so any change the first makes to params is seen by
     * the second. This method neither uses context nor calls migratePrefIfShould.
     */
    fun trackEvent(context: Context, eventName: String, params: Bundle) {
        KeywordsAndUserPropertiesManager.getInstance().checkPropAdId()
        OxAdValueUtils.handlerEventValue(eventName, params)
        OxDiscoveryEventTracker.getInstance().handlerEventValue(eventName, params)
    }
}
