/*
 * Google Mobile Ads mediation adapter that reports versions derived from the Mobile Ads SDK
 * version and hands each ad format to a loader class from com.adsdk.core. Initialization reports
 * success at once and does no setup of its own. Each load method builds a loader from the
 * configuration and callback, calls loadAd on it, and then keeps it in the field for that format.
 * A later load of the same format replaces the stored reference, so each field holds only the most
 * recent loader.
 */
package com.adsdk.customadapters.admob.admob2admob

import android.content.Context
import android.util.Log
import com.adsdk.core.BannerAdLoader
import com.adsdk.core.InterstitialAdLoader
import com.adsdk.core.NativeAdLoader
import com.adsdk.core.RewardedAdLoader
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper

open class AdmobMediationAdapter: Adapter(){

    /**
     * One field per format, each null until the first load of that format and overwritten by every
     * later load.
     */
    private var bannerAdLoader: BannerAdLoader? = null
    private var interstitialAdLoader: InterstitialAdLoader? = null
    private var rewardedAdLoader: RewardedAdLoader? = null
    private var nativeAdLoader: NativeAdLoader? = null

    companion object {
        const val TAG = "AdmobMediationAdapter"
    }

    /**
     * Builds a new VersionInfo from the major, minor and micro numbers of the given one.
     */
    private fun toAdapterVersion(version: VersionInfo) = VersionInfo(version.majorVersion, version.minorVersion, version.microVersion)

    override fun getSDKVersionInfo(): VersionInfo {
        val version = MobileAds.getVersion()
        return toAdapterVersion(version)
    }

    override fun getVersionInfo(): VersionInfo {
        // sdkVersionInfo is the Kotlin property form of getSDKVersionInfo(), so this starts from
        // the Mobile Ads SDK version rather than from any adapter-specific number.
        val versionString = sdkVersionInfo.toString() + ".0"

        // A trailing "0" is appended so the version string splits into at least four parts.
        val splits = versionString.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (splits.size >= 4) {
            toAdapterVersion(VersionInfo(splits[0].toInt(), splits[1].toInt(), if (splits.size >= 5){(splits[2].toInt() * 100 + splits[3].toInt()) * 100 + splits[4].toInt()} else{ splits[2].toInt() * 100 + splits[3].toInt()}))
        } else {
            // If our splits are not the expected size then we have an unexpected version format and we return 0.0.0 for the version.
            val adapterVersionFormatError = String.format("Unexpected adapter version format: %s. Returning " + "0.0.0 for adapter version.", versionString)
            // Fewer than four parts are logged as a warning, and the version falls back to 0.0.0.
            Log.w(TAG, adapterVersionFormatError)
            toAdapterVersion(VersionInfo(0, 0, 0))
        }
    }

    /**
     * Context and configurations are ignored.
     */
    override fun initialize(context: Context,
                            initCompleteCallback: InitializationCompleteCallback,
                            configurations: MutableList<MediationConfiguration>
    ) {
        Log.d(TAG, "initialize")

        // Nothing to set up, so report success right away
        initCompleteCallback.onInitializationSucceeded()
    }

    override fun loadBannerAd(adConfiguration: MediationBannerAdConfiguration,
                              callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // The loader is started before it is stored, so the field is set only after loadAd
        // returns.
        val adLoader = BannerAdLoader(adConfiguration, callback)
        adLoader.loadAd()
        bannerAdLoader = adLoader
    }


    override fun loadInterstitialAd(adConfiguration: MediationInterstitialAdConfiguration,
                                    callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val adLoader = InterstitialAdLoader(adConfiguration, callback)
        adLoader.loadAd()
        interstitialAdLoader = adLoader
    }

    override fun loadNativeAd(adConfiguration: MediationNativeAdConfiguration,
                              callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        val adLoader = NativeAdLoader(adConfiguration, callback)
        adLoader.loadAd()
        nativeAdLoader = adLoader
    }

    override fun loadRewardedAd(adConfiguration: MediationRewardedAdConfiguration,
                                callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val adLoader = RewardedAdLoader(adConfiguration, callback)
        adLoader.loadAd()
        rewardedAdLoader = adLoader
    }


}
