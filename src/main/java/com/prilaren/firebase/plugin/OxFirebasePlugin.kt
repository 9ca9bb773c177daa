/*
 * Passes the SDK's ad revenue and consent data to Firebase Analytics through one stateless object
 * that calls FirebaseAnalytics.getInstance on every use. Ad impression bundles are renamed to
 * Firebase's ad_impression parameters and logged only when isGoogleAttribution passes. That check
 * reads a remote config switch and the attribution network from OxAdjustEventTracker. TCF strings
 * are decoded into a consent map handed to setConsent. getFirebaseId caches the app instance ID in
 * OxFirebasePreferenceManager and fills that cache itself in the background, so callers get an
 * empty string until a later call finds the cached value.
 */
package com.prilaren.firebase.plugin

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.OxAdjustEventTracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.iabtcf.decoder.DecoderOption
import com.iabtcf.decoder.TCString
import java.util.Locale

object OxFirebasePlugin {
    /**
     * Keys read from the incoming impression bundle in logFirebaseAdImp; the outgoing Firebase
     * parameter names are written as literals there instead.
     */
    private const val PARAM_KEY_ARO_REVENUE = "aro_revenue"

    private const val PARAM_KEY_AD_PLATFORM = "ad_platform"

    private const val PARAM_KEY_NETWORK_NAME = "networkName"
    private const val PARAM_KEY_ADFORMAT = "adformat"
    private const val PARAM_KEY_AD_UNIT_IDENTIFIER = "adUnitIdentifier"


    /**
     * Logs Firebase's ad_impression event built from an Ad_Impression_Revenue bundle,
     * only when the install is attributed to Google.
     */
    fun logFirebaseAdImp(context: Context?, params: Bundle?) {
        try {
            // Returns before touching Firebase, so an install that fails the attribution check
            // logs nothing at all.
            if (!isGoogleAttribution()) {
                return
            }

            // A null context throws here and the catch below swallows it, so no event is logged.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            val eventParams = Bundle()
            // Bundle.getDouble gives 0.0 for a missing key, so revenue is null only when params
            // itself is null, and the elvis on value then also yields 0.0.
            val revenue = params?.getDouble(PARAM_KEY_ARO_REVENUE)
            eventParams.putString("ad_platform", params?.getString(PARAM_KEY_AD_PLATFORM))
            eventParams.putString("ad_source", params?.getString(PARAM_KEY_NETWORK_NAME))
            eventParams.putString("ad_format", params?.getString(PARAM_KEY_ADFORMAT))
            eventParams.putString("ad_unit_name", params?.getString(PARAM_KEY_AD_UNIT_IDENTIFIER))
            eventParams.putDouble("value", revenue ?: 0.0)
            // Currency is fixed to USD for every event; no currency is read from params.
            eventParams.putString("currency", "USD")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, eventParams)
        } catch (throwable: Throwable) {
            Log.d("onTrackEvent error: ", throwable.toString())
        }
    }


    /**
     * Returns the cached app instance ID, or an empty string when none is cached yet. In that case
     * it starts the lookup whose listener stores the ID, so a later call returns it.
     */
    fun getFirebaseId(context: Context?): String {
        val firebaseId = OxFirebasePreferenceManager.getInstance(context).firebaseId
        if (!TextUtils.isEmpty(firebaseId)) {
            return firebaseId!!
        }
        try {
            // The Task completes after this method has returned, so the ID fetched here is never
            // the return value of this same call.
            FirebaseAnalytics.getInstance(context!!).appInstanceId.addOnSuccessListener { id: String? ->
                if (id != null && !TextUtils.isEmpty(id)) {
                    // Null or empty IDs are not stored, which leaves the cache empty so the next
                    // call tries again.
                    OxFirebasePreferenceManager.getInstance(context).firebaseId = id
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * Maps the publisher purpose consents of a TCF string to Firebase consent settings:
     * ad_user_data: purposes 1 and 7 (policy version 4 and above only),
     * ad_personalization: purposes 3 and 4,
     * ad_storage and analytics_storage: purpose 1.
     */
    fun logTCFConsent(context: Context?, tcfString: String?) {
        try {
            Log.d("OxAdSdk", "logTCFConsent start")
            // Any exception from decoding or from later field access is caught below, and
            // setConsent is then never called.
            val tcString = TCString.decode(tcfString, DecoderOption.LAZY)
            val policyVersion = tcString.tcfPolicyVersion
            val consentSettings: MutableMap<ConsentType, ConsentStatus> = HashMap()
            // Below version 4 no AD_USER_DATA entry is put in the map, so that type is left out of
            // what setConsent receives.
            if (policyVersion < 4) {
                val pubPurposesConsent = tcString.pubPurposesConsent
                consentSettings[ConsentType.ANALYTICS_STORAGE] =
                    if (pubPurposesConsent.contains(1)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                consentSettings[ConsentType.AD_STORAGE] =
                    if (pubPurposesConsent.contains(1)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                // For example, purposes {1, 3} grant both storage types but deny personalization,
                // since purpose 4 is missing.
                consentSettings[ConsentType.AD_PERSONALIZATION] =
                    if (pubPurposesConsent.contains(3) && pubPurposesConsent.contains(4)) ConsentStatus.GRANTED else ConsentStatus.DENIED
            } else {
                val pubPurposesConsent = tcString.pubPurposesConsent
                consentSettings[ConsentType.ANALYTICS_STORAGE] =
                    if (pubPurposesConsent.contains(1)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                consentSettings[ConsentType.AD_STORAGE] =
                    if (pubPurposesConsent.contains(1)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                // For example, purposes {1, 3, 4} grant storage and personalization but deny ad
                // user data, because purpose 7 is absent.
                consentSettings[ConsentType.AD_USER_DATA] =
                    if (pubPurposesConsent.contains(1) &&
                        pubPurposesConsent.contains(7)
                    ) ConsentStatus.GRANTED else ConsentStatus.DENIED
                consentSettings[ConsentType.AD_PERSONALIZATION] =
                    if (pubPurposesConsent.contains(3) && pubPurposesConsent.contains(4)) ConsentStatus.GRANTED else ConsentStatus.DENIED
            }
            // The whole map is applied in one call; a null context throws and is caught below.
            FirebaseAnalytics.getInstance(context!!).setConsent(consentSettings)
            Log.d("OxAdSdk", "logTCFConsent end")
        } catch (e: Exception) {
            Log.d("OxAdSdk", "logTCFConsent error: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Unlike the other methods there is no try here, so a null context or key throws to the
     * caller.
     */
    fun setUserProperty(context: Context?, key: String?, value: String?) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        firebaseAnalytics.setUserProperty(key!!, value)
    }

    /**
     * Forwards the event name and params unchanged; a null context or key throws, and the catch
     * swallows it so nothing is logged.
     */
    fun trackEvent(context: Context?, key: String?, params: Bundle?) {
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            // Ad_Impression_Revenue is sent as ad_impression by AdEventUtil.trackAdEvent, not here.
            firebaseAnalytics.logEvent(key!!, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Returns whether the attribution network is Google; when the UAC switch is off, always true.
     */
    private fun isGoogleAttribution(): Boolean {
        // The switch must be exactly the string "true". Any other value, including the "false"
        // default, takes the else branch and allows logging.
        val adsdkUacSwitch = OxRemoteConfigHelper.getString("adsdk_uac_switch", "false")
        if (!TextUtils.isEmpty(adsdkUacSwitch) && adsdkUacSwitch == "true") {
            val network = OxAdjustEventTracker.getInstance().getNetworkByAttribution()

            // The match is a case-insensitive substring check. A network such as "Google Ads UAC"
            // passes, while null or any name without "google" falls through to false.
            if (network != null && network.lowercase(Locale.getDefault()).contains("google")) {
                return true
            }
        } else {
            return true
        }
        return false
    }
}
