/*
 * Seven Mobile Ads load callbacks, one for each unit kind that a full-screen request of ZZS17 may
 * load, each build a FullScreenLoadResult and pass every onAdLoaded and onAdFailedToLoad on to it.
 * Each callback gives that result the AtomicInteger and AtomicBoolean of its request and the
 * AdFormat to register under. That counter and flag are the only state the callbacks of one
 * request share. The caller must start the counter at the number of loads it starts, because
 * failed treats zero as the last one. The listener chosen, not the SDK class of the ad, decides
 * the format, so an interstitial loaded for a rewarded request is registered as R.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * What every full-screen load of ZZS17 does with its result, as its FSN native loaders do: a
 * loaded ad is registered under the requesting format, its paid events go to the revenue lambda
 * and only the first success of the request reaches the listener; a failure is reported only
 * when it is the last pending load and nothing succeeded.
 */
internal class FullScreenLoadResult(
    private val count: AtomicInteger,
    private val isTriggered: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val bidFloor: Double,
    private val zzs: ZZS17,
    private val cacheTime: Int,
    private val placementId: String,
    private val paidEventListener: (Double) -> Unit,
    private val format: AdFormat
) {
    /**
     * Runs once for each loaded ad, and unlike failed it leaves count as it is. With two loads
     * started, a success followed by a failure leaves count at 1, so failed stays silent.
     */
    fun loaded(
        ad: Any,
        responseInfo: ResponseInfo?,
        setOnPaidEventListener: (OnPaidEventListener) -> Unit
    ) {
        // A null responseInfo skips only the log; the ad is still registered and reported.
        responseInfo?.let { info ->
            ResponseInfoLogger.log(info, info.toString(), AdController, context)
        }
        // Cache time falls back to 55 when the configured value is zero or negative: cacheTime 0
        // registers with 55, and 30 registers with 30. CrackleAd carries the bid floor with its
        // other two values set to 0.
        AdController.register(
            context.applicationContext, zzs.getName(), format, ad,
            if (cacheTime > 0) cacheTime else 55,
            placementId,
            CrackleAd(bidFloor, 0, 0),
            ""
        )
        // Each ad class has its own setOnPaidEventListener, so the caller passes it in as a
        // lambda. A paid event of 250,000 micros reaches paidEventListener as 0.25.
        setOnPaidEventListener(OnPaidEventListener { adValue ->
            PaidEventReporter.report(adValue.valueMicros, 1000000, paidEventListener)
        })
        // compareAndSet lets only one of several successes flip the flag. A fallback that loads
        // after the main unit is still registered, but it does not call onAdLoaded again.
        if (isTriggered.compareAndSet(false, true)) {
            listener.onAdLoaded(bidFloor)
        }
    }

    fun failed(error: LoadAdError) {
        // decrementAndGet runs on every failure, even after a success. With count started at 2,
        // the first failure leaves 1 and returns. The second reaches 0 and reports, unless
        // isTriggered was already set.
        if (count.decrementAndGet() == 0 && !isTriggered.get()) {
            val errorMessage = StringBuilder()
            // The message carries the raw Mobile Ads code, as in "error= 3: ...". Only the
            // listener receives the mapped code.
            errorMessage.append("error= ").append(error.code).append(": ").append(error.message)
            // The response text is appended to the message after a space and logged as an error.
            // With no response info nothing is logged, but the failure is still reported.
            error.responseInfo?.toString()?.let { info ->
                ResponseInfoLogger.log(info, errorMessage, AdController, context)
            }
            // Only the error of the last failing load is reported; earlier failures of the same
            // request are dropped.
            listener.onAdFailedToLoad(AdsError(getNoFillErrorCode(error.code)))
        }
    }
}

/** Main unit of an interstitial request. */
internal class InterstitialLoadListener(
    count: AtomicInteger, isTriggered: AtomicBoolean, listener: CrackleAdListener, context: Context,
    bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    paidEventListener: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * Built once for each callback, so the callbacks of one request share state only through the
     * count and isTriggered objects passed in.
     */
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.I
    )

    /**
     * The lambda lets FullScreenLoadResult reach this ad's setOnPaidEventListener without needing
     * a common supertype.
     */
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}

/** Main unit of an app open request; its parameters come in another order. */
internal class AppOpenLoadListener(
    context: Context, bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    isTriggered: AtomicBoolean, listener: CrackleAdListener,
    paidEventListener: (Double) -> Unit, count: AtomicInteger
) : AppOpenAd.AppOpenAdLoadCallback() {
    /**
     * Arguments are passed by name into FullScreenLoadResult's own order; keep this mapping right
     * when changing either parameter list.
     */
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.AO
    )

    override fun onAdLoaded(ad: AppOpenAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}

/** Main unit of a rewarded request. */
internal class RewardedLoadListener(
    count: AtomicInteger, isTriggered: AtomicBoolean, listener: CrackleAdListener, context: Context,
    bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    paidEventListener: (Double) -> Unit
) : RewardedAdLoadCallback() {
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.R
    )

    override fun onAdLoaded(ad: RewardedAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}

/** Interstitial unit loaded as a fallback of a rewarded request: registered under R. */
internal class RewardedFallbackInterstitialListener(
    count: AtomicInteger, isTriggered: AtomicBoolean, listener: CrackleAdListener, context: Context,
    bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    paidEventListener: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * Registers under R although the ad is an AdManagerInterstitialAd, so the core files it with
     * the rewarded request that started it.
     */
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.R
    )

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}

/** Rewarded interstitial unit loaded as a fallback of a rewarded request: registered under R. */
internal class RewardedInterstitialLoadListener(
    count: AtomicInteger, isTriggered: AtomicBoolean, listener: CrackleAdListener, context: Context,
    bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    paidEventListener: (Double) -> Unit
) : RewardedInterstitialAdLoadCallback() {
    /**
     * Same ad class as RewardedInterstitialRootListener, but with format R instead of RI, so the
     * listener chosen decides the registered format.
     */
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.R
    )

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}

/** Main unit of a rewarded interstitial request. */
internal class RewardedInterstitialRootListener(
    count: AtomicInteger, isTriggered: AtomicBoolean, listener: CrackleAdListener, context: Context,
    bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    paidEventListener: (Double) -> Unit
) : RewardedInterstitialAdLoadCallback() {
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.RI
    )

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}

/** Interstitial unit loaded as a fallback of a rewarded interstitial request: registered under RI. */
internal class RewardedInterstitialFallbackListener(
    count: AtomicInteger, isTriggered: AtomicBoolean, listener: CrackleAdListener, context: Context,
    bidFloor: Double, zzs: ZZS17, cacheTime: Int, placementId: String,
    paidEventListener: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * Format RI: this interstitial counts toward the rewarded interstitial request's count and
     * flag, like that request's root unit.
     */
    private val result = FullScreenLoadResult(
        count, isTriggered, listener, context, bidFloor, zzs, cacheTime, placementId,
        paidEventListener, AdFormat.RI
    )

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        result.loaded(ad, ad.responseInfo) { ad.setOnPaidEventListener(it) }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        result.failed(error)
    }
}
