package com.ogury.mobileads

import android.content.Context
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.ogury.ad.OguryRewardedAd

/**
 * The Ogury adapter that the mediation host loads by class name: rewarded ads only. The ad unit
 * id is the mediation "parameter"; the forwarder hands the ad's events to the host.
 */
class OguryMediationAdapter : Adapter() {

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        configurations: MutableList<MediationConfiguration>
    ) {
        // The Ogury ad is made per request, so there is nothing to start here.
        initializationCompleteCallback.onInitializationSucceeded()
    }

    // Both getters give the adapter's version.
    override fun getVersionInfo(): VersionInfo = VersionInfo(1, 0, 0)

    override fun getSDKVersionInfo(): VersionInfo = versionInfo

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val ad = OguryRewardedAd(configuration.context, configuration.serverParameters.getString("parameter"))
        ad.setListener(OguryRewardedAdCustomEventForwarder(callback) { ad.show() })
        ad.load()
    }
}
