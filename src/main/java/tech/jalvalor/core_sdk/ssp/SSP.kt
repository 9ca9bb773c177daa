/*
 * Declares everything the core can ask of one ad network adapter. Capability queries report what
 * the adapter handles, and init starts it. For each format there is a load call that reports
 * through a listener, plus show and destroy calls for a loaded ad. Loaded ads pass between these
 * calls typed as Any, so only the adapter knows their real class. Every load and show also takes
 * paidEventListener, a callback that takes a Double.
 */
package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * An ad network adapter as the core calls it. Loads take the floor price (bidFloor) and report
 * through the listener; a loaded ad is registered with AdController, and the core hands it back
 * to the matching show or destroy call. ssUnits maps a format to an extra ad unit id that the
 * adapter may load alongside the main one.
 */
interface SSP {

    /**
     * Returns nothing, so onComplete is its only signal that init has finished; initDelay is an
     * Int, while the loads take refreshTime as a Long.
     */
    fun init(
        context: Context, appKey: String, classPath: String,
        initDelay: Int, crackleId: String, onComplete: () -> Unit
    )

    /**
     * Unlike the other capability queries, this one takes a format, so the answer can differ from
     * one format to another.
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean

    fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean

    fun isRewardedSupported(): Boolean

    fun isRewardedInterstitialSupported(): Boolean

    fun isInterstitialSupported(): Boolean

    fun isAppOpenSupported(): Boolean

    fun isNativeAdSupported(): Boolean

    fun isBidSupported(): Boolean

    fun isCachingSupported(): Boolean

    fun isInitRequired(): Boolean

    fun isAdAttributionEnabled(): Boolean

    fun canSetFloorPriceProgrammatically(): Boolean

    fun isCompatibleWithPublisher(): Boolean

    /**
     * Returns an Int rather than a Boolean like the other capability queries, so it can give more
     * than two answers.
     */
    fun canPassKeyValueInReporting(): Int

    fun getName(): String

    fun getAdapterVersion(): String

    fun getSdkVersion(): String

    fun setAppVolume(context: Context, volume: Double)

    fun registerWebView(webView: WebView)

    /**
     * ad arrives as Any, so each adapter has to cast it back to its own network's class itself;
     * each full-screen format has its own destroy call.
     */
    fun destroyInterstitialAd(ad: Any)

    fun destroyRewardedAd(ad: Any)

    fun destroyRewardedInterstitialAd(ad: Any)

    fun destroyAppOpenAd(ad: Any)

    /**
     * mainView is typed Any as well, while destroyNativeAd takes a typed CrackleNativeAd.
     */
    fun destroyBannerAd(mainView: Any)

    fun destroyNativeAd(ad: CrackleNativeAd)

    /**
     * Returns the ViewGroup laid out through binder; showMaxNativeAd instead takes from the caller
     * the container and the views to fill.
     */
    fun showNativeAd(
        context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder
    ): ViewGroup

    fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        otherViews: List<View>
    ): ViewGroup

    /**
     * Native loads take neither adFormats nor ssUnits, unlike banner and unified loads, but they
     * share the uuid and the CrackleAdViewAdListener with them.
     */
    fun loadNativeAd(
        context: Context,
        id: String,
        bannerListener: CrackleAdViewAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        placementId: String,
        uuid: String
    )

    fun loadBannerAd(
        context: Context,
        id: String,
        adFormats: List<AdFormat>,
        bannerListener: CrackleAdViewAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        ssUnits: Map<AdFormat, String>,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        isDynamicAllocationEnable: Boolean,
        placementId: String,
        uuid: String
    )

    /**
     * Takes the same parameters as loadBannerAd plus collapsible, which is passed as a String.
     */
    fun loadUnifiedAd(
        context: Context,
        id: String,
        adFormats: List<AdFormat>,
        bannerListener: CrackleAdViewAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        ssUnits: Map<AdFormat, String>,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        isDynamicAllocationEnable: Boolean,
        placementId: String,
        collapsible: String,
        uuid: String
    )

    /**
     * The four full-screen loads share this parameter list and report through CrackleAdListener;
     * none of them takes a uuid.
     */
    fun loadInterstitialAd(
        context: Context,
        id: String,
        interstitialListener: CrackleAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        ssUnits: Map<AdFormat, String>,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        placementId: String
    )

    fun loadAppOpenAd(
        context: Context,
        id: String,
        appOpenListener: CrackleAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        ssUnits: Map<AdFormat, String>,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        placementId: String
    )

    fun loadRewardedAd(
        context: Context,
        id: String,
        rewardedAdListener: CrackleAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        ssUnits: Map<AdFormat, String>,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        placementId: String
    )

    fun loadRewardedInterstitialAd(
        context: Context,
        id: String,
        rewardedInterstitialAdListener: CrackleAdListener,
        initFinished: () -> Unit,
        paidEventListener: (Double) -> Unit,
        bidFloor: Double,
        previousAd: Any,
        ssUnits: Map<AdFormat, String>,
        refreshTime: Long,
        customTargetingMap: Bundle,
        cacheTime: Int,
        placementId: String
    )

    /**
     * dismissed is a separate callback from the listener's onAdClose, and cacheTime is passed
     * again at show time.
     */
    fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        interstitialAdListener: CrackleAdListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    )

    fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        appOpenAdListener: CrackleAdListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    )

    /**
     * The rewarded shows add userRewardListener for the reward; the loads for these formats take
     * no such listener.
     */
    fun showRewardedAd(
        activity: Activity,
        ad: Any,
        rewardedAdListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    )

    fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        rewardedInterstitialAdListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    )

    /** Asks for a bid; adapters that don't bid (isBidSupported false) do nothing. */
    fun getBid(
        context: Context, adUnitId: String, adFormat: AdFormat, bidFloor: Double,
        params: Map<AdFormat, String>, isDynamicAllocationEnable: Boolean,
        placementId: String, bidListener: BidListener
    )
}
