/*
 * Sets the Unity Ads gdpr.consent metadata and records in private SharedPreferences that a value
 * has been written. As a result, the default of no consent is applied only until some value is
 * set. Both methods synchronize on the same object, so the default cannot interleave with an
 * explicit setting.
 */
package com.prilaren.unity.adapter

import android.content.Context
import com.unity3d.ads.metadata.MetaData

object OxUnitAdsGdprUtil {
    private const val SP_FILE_NAME = "PrilaRen_pref_unity_ads_gdpr"
    private const val KEY_HAS_SET = "has_set"

    @Synchronized
    fun initUnityAdsGdprConsentIfShould(context: Context) {
        val sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
        val hasInit = sp.getBoolean(KEY_HAS_SET, false)
        if (!hasInit) {
            setUnityAdsGdprConsent(context, false)
        }
    }

    @Synchronized
    fun setUnityAdsGdprConsent(context: Context, consent: Boolean) {
        val metaData = MetaData(context)
        metaData["gdpr.consent"] = consent
        metaData.commit()
        val sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
        sp.edit().putBoolean(KEY_HAS_SET, true).apply()
    }
}
