/*
 * Sets up PubMatic OpenWrap for ads served through AppLovin MAX. init registers the app's Play
 * Store page with OpenWrapSDK. Each test helper writes the same pair of local extra keys on a MAX
 * ad object with one flag, so test mode and response debugging are always switched on or off
 * together.
 */
package com.prilaren.pubmatic.adapter

import android.content.Context
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.MalformedURLException
import java.net.URL

object PubMaticManager {
    private const val PRE_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="

    /**
     * Test keys passed as local extra parameters
     */
    private const val ENABLE_RESPONSE_DEBUGGING_KEY = "pm_enable_response_debugging"
    private const val ENABLE_TEST_MODE_KEY = "pm_test_mode"

    /**
     * A malformed URL leaves the store URL unset, but the application info is still registered
     * with OpenWrapSDK.
     */
    private fun setStoreUrl(url: String) {
        val applicationInfo = POBApplicationInfo()
        try {
            applicationInfo.setStoreURL(URL(url))
        } catch (ignored: MalformedURLException) {
        }
        OpenWrapSDK.setApplicationInfo(applicationInfo)
    }

    fun enableBannerTest(adView: MaxAdView, enabled: Boolean) {
        adView.setLocalExtraParameter(ENABLE_TEST_MODE_KEY, enabled)
        adView.setLocalExtraParameter(ENABLE_RESPONSE_DEBUGGING_KEY, enabled)
    }

    fun enableInterstitialTest(interstitialAd: MaxInterstitialAd, enabled: Boolean) {
        interstitialAd.setLocalExtraParameter(ENABLE_TEST_MODE_KEY, enabled)
        interstitialAd.setLocalExtraParameter(ENABLE_RESPONSE_DEBUGGING_KEY, enabled)
    }

    /**
     * An MREC also uses MaxAdView, so it takes the same keys as a banner.
     */
    fun enableMrecTest(adView: MaxAdView, enabled: Boolean) {
        enableBannerTest(adView, enabled)
    }

    fun enableRewardedTest(rewardedAd: MaxRewardedAd, enabled: Boolean) {
        rewardedAd.setLocalExtraParameter(ENABLE_TEST_MODE_KEY, enabled)
        rewardedAd.setLocalExtraParameter(ENABLE_RESPONSE_DEBUGGING_KEY, enabled)
    }

    fun init (context: Context){
        // For package com.example.app the store URL becomes the details page ending in
        // id=com.example.app.
        setStoreUrl(PRE_PLAY_STORE_URL + context.packageName)
    }
}
