/*
 * Forwards SDK analytics events and ad-revenue data to Adjust. trackEvent reads event_type from
 * the bundle and sends a plain event, an ad-revenue record, or both; plain events need an Adjust
 * token that is looked up by event name from OxAdSdkManager's adEventCallback. Revenue records
 * name the source "applovin_max_sdk" when mediation is "Max" and "admob_sdk" for any other value.
 * The attribution getters return a value cached in OxAdjustPreferenceManager, or an empty string
 * while they ask Adjust for the value and cache it for a later call.
 */
package com.adsdk.oxadjustplugin

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustEvent
import com.adsdk.android.ads.OxAdSdkManager

object OxAdjustPlugin {
    private const val ADJUST_EVENT_TYPE = "event_type"
    private const val PARAM_KEY_VALUE = "value"
    private const val PARAM_KEY_CURRENCY = "currency"
    private const val PARAM_KEY_REVENUE = "revenue"
    private const val PARAM_KEY_NETWORK = "networkName"
    private const val PARAM_KEY_UNIT = "adUnitIdentifier"
    private const val PARAM_KEY_PLACEMENT = "placement"
    private const val PARAM_KEY_AD_FORMAT = "ad_format"
    /**
     * PARAM_KEY_UNIT and PARAM_KEY_AD_UNIT_IDENTIFIER share the string "adUnitIdentifier", so both
     * read the same bundle entry.
     */
    private const val PARAM_KEY_ADFORMAT = "adformat"
    private const val PARAM_KEY_AD_UNIT_IDENTIFIER = "adUnitIdentifier"
    private const val PARAM_KEY_AD_UNIT_ID = "ad_unit_id"
    private const val AD_MEDIATION = "mediation"

    var callback: Callback? = null

    fun trackEvent(
        event: String,
        params: Bundle?
    ) {
        // Without a bundle, event_type stays 0 and matches no branch, so nothing is tracked;
        // getInt also yields 0 when the key is absent.
        var event_type = 0
        var mediation = "Max"
        if (params != null) {
            event_type = params.getInt(ADJUST_EVENT_TYPE)
            // When the key is missing, getString returns the "Max" default, so revenue is
            // attributed to the Max source.
            mediation = params.getString(AD_MEDIATION, "Max")
        }
        // Any event_type other than 1, 2 or 3 is silently dropped.
        when (event_type) {
            1 -> _trackEvent(event, params)
            2 -> _trackAdRevenue(mediation, params)
            3 -> {
                _trackEvent(event, params)
                _trackAdRevenue(mediation, params)
            }
        }
    }

    private fun _trackEvent(eventName: String, data: Bundle?) {
        // Returns silently when there is no adEventCallback or it has no adjustTokens.
        val tokens = OxAdSdkManager
            .getInstance()
            .adEventCallback
            ?.adjustTokens ?: return

        val tokenMap: Map<String, String> = tokens.getAdjustTokenMap()
        if (tokenMap.isEmpty()) {
            return
        }
        val token = tokenMap[eventName]
        // An event name with no token or an empty token is logged and not sent.
        if (TextUtils.isEmpty(token)) {
            Log.w(
                "OxAdSdk",
                "The token of event $eventName isn't provided.So it will not be tracked to Adjust"
            )
            return
        }
        val adjustEvent = AdjustEvent(token)
        if (data != null) {
            val keys = data.keySet()
            for (key in keys) {
                // value and currency are left out of the callback parameters.
                if (PARAM_KEY_VALUE == key || PARAM_KEY_CURRENCY == key) {
                    continue
                }
                // Concatenating with "" turns a null entry into the text "null", so it is still
                // added; only entries whose string form is empty are skipped.
                val value = "" + data[key]
                if (!TextUtils.isEmpty(value)) {
                    adjustEvent.addCallbackParameter(key, value)
                }
            }
        }
        Adjust.trackEvent(adjustEvent)
    }

    private fun _trackAdRevenue(mediation: String, data: Bundle?) {
        val adRevenue = AdjustAdRevenue(if (mediation == "Max") "applovin_max_sdk" else "admob_sdk")
        if (data != null) {
            // Revenue is set only when both revenue and currency are present; getDouble gives 0.0
            // if the entry is not a double.
            if (data.containsKey(PARAM_KEY_REVENUE) && data.containsKey(PARAM_KEY_CURRENCY)) {
                val revenue = data.getDouble(PARAM_KEY_REVENUE)
                val currency = data.getString(PARAM_KEY_CURRENCY)
                adRevenue.setRevenue(revenue, currency)
            }
            if (data.containsKey(PARAM_KEY_UNIT)) {
                adRevenue.adRevenueUnit = data.getString(PARAM_KEY_UNIT)
            }
            if (data.containsKey(PARAM_KEY_NETWORK)) {
                adRevenue.adRevenueNetwork = data.getString(PARAM_KEY_NETWORK)
            }
            if (data.containsKey(PARAM_KEY_PLACEMENT)) {
                adRevenue.adRevenuePlacement = data.getString(PARAM_KEY_PLACEMENT)
            }
            // These partner parameters are added only for Max: adformat is copied as ad_format,
            // and the adUnitIdentifier entry is copied again as ad_unit_id.
            if (data.containsKey(PARAM_KEY_ADFORMAT) && mediation == "Max") {
                adRevenue.addPartnerParameter(PARAM_KEY_AD_FORMAT, data.getString(PARAM_KEY_ADFORMAT))
            }
            if (data.containsKey(PARAM_KEY_AD_UNIT_IDENTIFIER) && mediation == "Max") {
                adRevenue.addPartnerParameter(
                    PARAM_KEY_AD_UNIT_ID,
                    data.getString(PARAM_KEY_AD_UNIT_IDENTIFIER))
            }
            // Every other key, including event_type, mediation and adformat, is sent as a callback
            // parameter; only the five keys already mapped to fields are skipped.
            val keys = data.keySet()
            for (key in keys) {
                if (PARAM_KEY_REVENUE == key
                    || PARAM_KEY_CURRENCY == key
                    || PARAM_KEY_UNIT == key
                    || PARAM_KEY_NETWORK == key
                    || PARAM_KEY_PLACEMENT == key
                ) {
                    continue
                }
                val value = "" + data[key]
                if (!TextUtils.isEmpty(value)) {
                    adRevenue.addCallbackParameter(key, value)
                }
            }
        }

        Adjust.trackAdRevenue(adRevenue)
    }

    /**
     * Public entry point that sends a revenue record directly, without the event_type dispatch.
     */
    fun trackAdRevenue(mediation: String, params: Bundle?) {
        _trackAdRevenue(mediation, params)
    }

    /**
     * Returns the cached network when one exists; otherwise it returns "" and registers a callback
     * that stores a non-empty attribution network, so only a later call can return it.
     */
    fun getNetworkByAttribution():String {
        try {
            val context = OxAdSdkManager.getInstance().context
            val preferenceManager =
                OxAdjustPreferenceManager.getInstance(context)
            val network = preferenceManager.network
            if (!TextUtils.isEmpty(network)) {
                // The non-empty check above means the value is non-null here.
                return network!!
            }
            Adjust.getAttribution { attribution: AdjustAttribution ->
                val network_ = attribution.network
                if (network_ != null && !TextUtils.isEmpty(network_)) {
                    OxAdjustPreferenceManager.getInstance(context).network = network_
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return ""
    }

    /**
     * Same cache-then-fetch flow as getNetworkByAttribution, using the campaign from the
     * attribution.
     */
    fun getCampaignByAttribution():String {
        try {
            val context = OxAdSdkManager.getInstance().context
            val preferenceManager =
                OxAdjustPreferenceManager.getInstance(context)
            val campaign = preferenceManager.campaign
            if (!TextUtils.isEmpty(campaign)) {
                return campaign!!
            }
            Adjust.getAttribution { attribution: AdjustAttribution ->
                val campaign_ = attribution.campaign
                if (campaign_ != null && !TextUtils.isEmpty(campaign_)) {
                    OxAdjustPreferenceManager.getInstance(context).campaign = campaign_
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return ""
    }

    /**
     * Same flow for the Adjust adid, which is fetched with Adjust.getAdid instead of the
     * attribution.
     */
    fun getAdidByAttribution():String {
        try {
            val context = OxAdSdkManager.getInstance().context
            val preferenceManager =
                OxAdjustPreferenceManager.getInstance(context)
            val adId = preferenceManager.adid
            if (!TextUtils.isEmpty(adId)) {
                return adId!!
            }
            Adjust.getAdid { adid: String? ->
                if (adid != null && !TextUtils.isEmpty(adid)) {
                    OxAdjustPreferenceManager.getInstance(context).adid = adid
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return ""
    }

}
