/*
 * Requests Amazon Publisher Services bids for MAX-mediated interstitial, banner, MREC and rewarded
 * ads. The app ID, slot IDs and interstitial style come from manifest metadata. initApsSdk
 * registers the app ID and sets sAppIdSet. Each shouldLoadAps* method then stores its slot ID in a
 * field, and it must run before the matching loadAps* call, which reads that field. Each load
 * waits for SDK init through checkApsInit, then sends a DTBAdRequest for the MAX network with a
 * single size and passes the outcome to the ApsAdCallback.
 */
package com.prilaren.amazon.adapter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.adsdk.android.ads.util.ApsAdCallback
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils

object OxApsManager {
    /**
     * Manifest metadata keys, read through ApsUtils.loadDefaultsFromMetadata.
     */
    private const val APS_APP_ID = "aps.appid"
    private const val APS_INTERSTITIAL_SLOT_ID = "aps.interstitial.slotid"
    private const val APS_BANNER_SLOT_ID = "aps.banner.slotid"
    private const val APS_MREC_SLOT_ID = "aps.mrec.slotid"
    private const val APS_REWARDED_SLOT_ID = "aps.rewarded.slotid"

    private const val APS_INTERSTITIAL_STYLE = "aps.interstitial.style"
    /**
     * Accepted values of the interstitial style metadata; the first selects a static slot size,
     * the second a 320x480 video slot.
     */
    private const val APS_STATIC_INTERSTITIAL = 1
    private const val APS_VIDEO_INTERSTITIAL = 2

    /**
     * Set only when initApsSdk finds a non-empty app ID and is never reset; while it is false,
     * every shouldLoadAps* returns false without reading its slot ID.
     */
    private var sAppIdSet = false

    /**
     * Each slot field is written by its shouldLoadAps* method and read by its loadAps* method, so
     * a load run before that check builds its size with a null slot ID.
     */
    private var sApsInterstitialSlotId: String? = null
    private var sApsBannerSlotId: String? = null
    private var sApsMrecSlotId: String? = null
    private var sApsRewardedSlotId: String? = null

    /**
     * Turns SDK logging and test mode on or off together.
     */
    fun enableApsDebug(enable: Boolean) {
        AdRegistration.enableLogging(enable)
        AdRegistration.enableTesting(enable)
    }

    fun initApsSdk(activity: Activity) {
        // Registration is posted to the UI thread, so when called off that thread sAppIdSet may
        // still be false after this method returns.
        activity.runOnUiThread {
            val appId = getApsAppId(activity)
            // A missing or empty app ID leaves the SDK unregistered and sAppIdSet false.
            if (TextUtils.isEmpty(appId)) return@runOnUiThread
            sAppIdSet = true
            AdRegistration.getInstance(appId, activity)
            // list of MRAID versions that we support
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            // mraid policy
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        }
    }

    private fun getApsAppId(context: Context): String? {
        // Turns whatever object the metadata holds into its string form; absent metadata stays
        // null.
        return ApsUtils.loadDefaultsFromMetadata(context, APS_APP_ID)?.toString()
    }

    fun loadApsInterstitialAd(context: Context, callback: ApsAdCallback?) {
        // The request runs only if the SDK is initialized now or at the single 100 ms recheck;
        // otherwise the callback gets onFailure with a null error.
        checkApsInit {
            if (!it) {
                callback?.onFailure(null)
                return@checkApsInit
            }

            // The style must be 1 (static) or 2 (video). Any other value logs a warning and
            // fails the callback. Missing metadata throws in checkInterstitialStyle instead.
            val slot = when (checkInterstitialStyle(context)) {
                APS_STATIC_INTERSTITIAL -> {
                    DTBAdSize.DTBInterstitialAdSize(sApsInterstitialSlotId)
                }
                APS_VIDEO_INTERSTITIAL -> {
                    // fullscreen video interstitial ad
                    DTBAdSize.DTBVideo(320, 480, sApsInterstitialSlotId)
                }
                else -> {
                    Log.w("PrilaRenLog", "Aps interstitial type not found")
                    callback?.onFailure(null)
                    return@checkApsInit
                }
            }

            // The request is tagged for the MAX network, and the SDK's error or response goes
            // unchanged to the caller's callback, which may be null.
            val adLoader = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
            adLoader.setSizes(slot)
            adLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun loadApsBannerAd(context: Context?, callback: ApsAdCallback?) {
        checkApsInit {
            if (!it) {
                callback?.onFailure(null)
                return@checkApsInit
            }

            // MAX 默认尺寸 320x50 Banner Ads,当检测到设备为平板电脑时，
            // 使用 728x90 尺寸的“领导 Banner”广告格式。
            val adFormat = if (AppLovinSdkUtils.isTablet(context))
                MaxAdFormat.LEADER else MaxAdFormat.BANNER
            val adSize = adFormat.size
            // 创建自定义广告尺寸对象
            val customAdSize = DTBAdSize(adSize.width, adSize.height, sApsBannerSlotId)
            val dtbNetInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
            // 创建 DTBAdRequest，并使用自定义广告尺寸
            val adLoader = DTBAdRequest(dtbNetInfo)
            adLoader.setSizes(customAdSize)
            adLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun loadApsMrecAd(context: Context?, callback: ApsAdCallback?) {
        checkApsInit {
            if (!it) {
                callback?.onFailure(null)
                return@checkApsInit
            }

            // MREC uses one fixed MAX size, with no tablet variant as the banner has.
            val adFormat = MaxAdFormat.MREC
            val adSize = adFormat.size
            // 创建自定义广告尺寸对象
            val customAdSize = DTBAdSize(adSize.width, adSize.height, sApsMrecSlotId)
            val dtbNetInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
            // 创建 DTBAdRequest，并使用自定义广告尺寸
            val adLoader = DTBAdRequest(dtbNetInfo)
            adLoader.setSizes(customAdSize)
            adLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun loadApsRewardAd(context: Context?, callback: ApsAdCallback?) {
        checkApsInit {
            if (!it) {
                callback?.onFailure(null)
                return@checkApsInit
            }

            // Rewarded always asks for a 320x480 video slot, the same size as the video
            // interstitial style.
            val slot = DTBAdSize.DTBVideo(320, 480, sApsRewardedSlotId)
            val adLoader = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
            adLoader.setSizes(slot)
            adLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    /**
     * Not a polling loop: the callback runs at once when the SDK is ready, and otherwise once on
     * the main thread 100 ms later with whatever state the SDK then reports.
     */
    private fun checkApsInit(callback: ApsInitCheckCallback) {
        // apsSDK 初始化 很大可能是属于异步的
        if (AdRegistration.isInitialized()) {
            callback.onResult(true)
            return
        }

        Handler(Looper.getMainLooper()).postDelayed({
            callback.onResult(AdRegistration.isInitialized())
        }, 100)
    }

    /**
     * Absent style metadata throws IllegalArgumentException out of the checkApsInit block, on
     * whichever thread runs it.
     */
    private fun checkInterstitialStyle(context: Context): Int {
        val style = getApsInterstitialStyle(context)
        if (style == -1) {
            throw IllegalArgumentException("$APS_INTERSTITIAL_STYLE must be declared in AndroidManifest.xml")
        }
        return style
    }

    private fun getApsInterstitialStyle(context: Context): Int {
        // Absent metadata becomes -1; a present value that is not an Int makes the cast throw
        // ClassCastException instead.
        return (ApsUtils.loadDefaultsFromMetadata(context, APS_INTERSTITIAL_STYLE) ?: -1) as Int
    }

    /**
     * Reads and stores the slot ID as a side effect; returns true only if the app ID was set and
     * the slot ID is non-empty.
     */
    fun shouldLoadApsInterstitial(context: Context): Boolean {
        if (!sAppIdSet) return false
        sApsInterstitialSlotId = getApsSlotId(context, APS_INTERSTITIAL_SLOT_ID)
        return !TextUtils.isEmpty(sApsInterstitialSlotId)
    }

    /**
     * Same pattern as shouldLoadApsInterstitial, applied to the banner slot; the MREC and rewarded
     * checks below follow it too.
     */
    fun shouldLoadApsBanner(context: Context): Boolean {
        if (!sAppIdSet) return false
        sApsBannerSlotId = getApsSlotId(context, APS_BANNER_SLOT_ID)
        return !TextUtils.isEmpty(sApsBannerSlotId)
    }

    fun shouldLoadApsMrec(context: Context): Boolean {
        if (!sAppIdSet) return false
        sApsMrecSlotId = getApsSlotId(context, APS_MREC_SLOT_ID)
        return !TextUtils.isEmpty(sApsMrecSlotId)
    }

    fun shouldLoadApsRewarded(context: Context): Boolean {
        if (!sAppIdSet) return false
        sApsRewardedSlotId = getApsSlotId(context, APS_REWARDED_SLOT_ID)
        return !TextUtils.isEmpty(sApsRewardedSlotId)
    }

    /**
     * Same string conversion as getApsAppId, so a missing key yields null and counts as empty.
     */
    private fun getApsSlotId(context: Context, key: String): String? {
        return ApsUtils.loadDefaultsFromMetadata(context, key)?.toString()
    }

    /**
     * Declared as a fun interface so that checkApsInit callers can pass a lambda; isInit is the
     * SDK's initialized state at the time of the check.
     */
    fun interface ApsInitCheckCallback {
        fun onResult(isInit: Boolean)
    }

}
