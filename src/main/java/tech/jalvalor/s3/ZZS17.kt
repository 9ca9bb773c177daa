/*
 * Connects the host ad SDK's calls to the Mobile Ads SDK, using Ad Manager requests. Capability
 * queries tell the caller which formats and features this adapter handles. Every load path builds
 * its request through getAdManagerAdRequest, so floor price, custom targeting and privacy extras
 * are applied the same way everywhere. Most load methods start a primary load and, for extra units
 * in ssUnits, further native, interstitial or rewarded interstitial loads; a shared AtomicInteger
 * of pending loads and an AtomicBoolean for the first success let the listener see one onAdLoaded,
 * or one onAdFailedToLoad once every load has failed. Each loaded ad goes to AdController.register
 * with a cache time and paid-event reporting, and the show methods later take those cached objects
 * back, showing SDK full-screen ads directly or rendering CrackleNativeAd objects into layout
 * templates through showNativeAd.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.TaskRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Adapter for Ad manager SSP.
 */
class ZZS17 : SSP {

    /**
     * Shared instance for callers. The class has no fields, so all per-request state (counters,
     * flags, uuid strings) lives in locals captured by the callbacks of each load call; concurrent
     * loads on this one object do not share state.
     */
    companion object {
        val instance = ZZS17()
    }

    /**
     * Returns true for every AdFormat without inspecting it. The format-to-size mapping in
     * toAdManagerAdSize still sends any format it does not list to a plain BANNER size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    override fun isAppOpenSupported(): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    /**
     * Bidding is reported as unsupported, and getBid at the end of the class has an empty body.
     * Callers that check this flag never reach it.
     */
    override fun isBidSupported(): Boolean {
        return false
    }

    /**
     * Fixed value 2 handed to the caller; nothing in this class reads it.
     */
    override fun canPassKeyValueInReporting(): Int {
        return 2
    }

    /**
     * Caching is reported as supported. Every load path stores its result through
     * AdController.register, with cacheTime or 55 when cacheTime is 0 or less.
     */
    override fun isCachingSupported(): Boolean {
        return true
    }

    /**
     * Reports that no init call is required, although init still sets the child-directed tag and
     * calls MobileAds.initialize when the caller does invoke it.
     */
    override fun isInitRequired(): Boolean {
        return false
    }

    override fun isAdAttributionEnabled(): Boolean {
        return false
    }

    /**
     * This string is the adapter name passed to AdController.register,
     * AdController.onBannerAdAction and CrackleNativeAd. It is also embedded as ssp=s17 in every
     * log tag, so changing it changes how stored ads and logs are keyed.
     */
    override fun getName(): String {
        return "17"
    }

    override fun getAdapterVersion(): String {
        return "1.2.4.0"
    }

    /**
     * The destroy methods use this for the sv field of their log tags, while the rest of the class
     * interpolates MobileAds.getVersion() directly. Both give the same text, because string
     * templates call toString as well.
     */
    override fun getSdkVersion(): String {
        return MobileAds.getVersion().toString()
    }

    /**
     * Floor prices are applied by getAdManagerAdRequest as an fp custom-targeting key, not through
     * a dedicated SDK floor setting.
     */
    override fun canSetFloorPriceProgrammatically(): Boolean {
       return true
    }

    // Requires a Mobile Ads SDK newer than 23.3.0
    override fun isCompatibleWithPublisher(): Boolean {
        // Worked through the clauses: 22.x fails the first clause and 23.2.x the second, so both
        // return false. 23.3.0 matches the third clause (micro 0 <= 0) and also returns false.
        // 23.3.1, 23.4.0 and 24.0.0 match no clause and return true.
        val version = MobileAds.getVersion()
        return !(version.majorVersion < 23
                || version.majorVersion == 23 && version.minorVersion < 3
                || version.majorVersion == 23 && version.minorVersion == 3 && version.microVersion <= 0)
    }

    /**
     * appKey, classPath, initDelay and crackleId are not read by this body. Only context, the
     * child-user setting and onComplete affect what happens.
     */
    override fun init(context: Context, appKey: String, classPath: String,
            initDelay: Int, crackleId: String, onComplete: () -> Unit) {
        // The whole setup runs as a background task, so init returns to its caller before
        // onComplete or MobileAds.initialize have run.
        TaskRunner.runBackgroundTask {
            kotlin.runCatching {
                // onComplete is invoked first, before the request configuration is changed and
                // before initialization is started. The caller therefore proceeds without waiting
                // for the SDK. If onComplete throws, the remaining steps are skipped and the error
                // is only logged.
                onComplete()
                // isChildUser is compared with true, so both null and false leave the global
                // request configuration untouched.
                if (CrackleSettings.isChildUser == true) {
                    // toBuilder starts from the current global configuration, so any other
                    // settings already in it are kept and only the child-directed tag is switched
                    // on. This is done before initialize is called.
                    MobileAds.setRequestConfiguration(
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            ).build()
                    )
                }
                // Called without an initialization-complete listener, so nothing here waits for or
                // reports the end of SDK initialization.
                MobileAds.initialize(context)
            }.onFailure {
                // Every log call in this class tags its entry with the same query-style text:
                // ssp=s plus getName(), which gives ssp=s17, then core=1.2.4, sv with the Mobile
                // Ads SDK version, and av=1.2.4.0.
                AdController.logError(
                    it.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Builds the Ad Manager request shared by all load methods. There are five independent
     * runCatching sections: floor and custom targeting, content URL, request agent,
     * publisher-provided id, and network extras. A failure in one is logged and the later sections
     * still run, so a request is always returned. collapsible defaults to empty, and only the
     * banner and unified loads pass a value.
     */
    private fun getAdManagerAdRequest(
        bidFloor: Double,
        customTargeting: Bundle,
        collapsible: String = ""
    ): AdManagerAdRequest {
        // A fresh builder is made per call. Loads that fire several requests (primary plus
        // ssUnits) call this again for each one, so the requests do not share a builder.
        val builder = AdManagerAdRequest.Builder()

        kotlin.runCatching {
            // The floor is converted to whole hundredths, rounded up. For example, 0.123 becomes
            // 12.3, then ceil 13, sent as "13". The tiny subtraction keeps binary noise from
            // rounding an exact value up: 1.1 * 100 is 110.00000000000001 and would otherwise
            // become 111 instead of 110.
            val priceFactor = bidFloor * 100
            val floorPrice =
                Math.ceil(priceFactor - 0.000000001).toInt()
            // A floor of 0 gives ceil(-0.000000001), which is 0, so no fp key is added at all. Ad
            // units then receive requests without any floor key.
            if (floorPrice != 0) {
                builder.addCustomTargeting(
                    "fp", floorPrice.toString()
                )
            }
            // Every remaining string entry of customTargeting becomes an Ad Manager
            // custom-targeting pair. For example, {"age": "30", "content_url": "u"} adds only
            // age=30 here, and content_url is handled by its own section below.
            for (key in customTargeting.keySet()) {
                // These two keys are carried by dedicated builder settings (setContentUrl and
                // setRequestAgent) instead, so they are kept out of key-value targeting. The "x"
                // key is not excluded, so it is sent both as targeting and as the
                // publisher-provided id.
                if (key != "request_agent" && key != "content_url") {
                    // Bundle.getString returns null for keys whose value is not a String, so
                    // integer or boolean entries are silently skipped rather than converted.
                    customTargeting.getString(key)?.let { value ->
                        builder.addCustomTargeting(key, value)
                    }
                }
            }
        }.onFailure {
            AdController.logError(
                it.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }

        kotlin.runCatching {
            // A missing or empty content_url leaves the content URL unset. The value is passed to
            // setContentUrl as is, and if the SDK rejects it, only this section fails and the
            // error is logged.
            val url = customTargeting.getString("content_url")
            if (!url.isNullOrEmpty()) {
                builder.setContentUrl(url)
            }
        }.onFailure {
            AdController.logError(
                it.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }

        kotlin.runCatching {
            // A non-empty request_agent is passed to setRequestAgent. Missing or empty values
            // leave the builder's default agent in place.
            val agent = customTargeting.getString("request_agent")
            if (!agent.isNullOrEmpty()) {
                builder.setRequestAgent(agent)
            }
        }.onFailure {
            AdController.logError(
                it.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }

        kotlin.runCatching {
            // The "x" entry, when present and non-empty, becomes the publisher-provided id. It was
            // also added as an ordinary targeting pair by the loop above.
            val providedId = customTargeting.getString("x")
            if (!providedId.isNullOrEmpty()) {
                builder.setPublisherProvidedId(providedId)
            }
        }.onFailure {
            AdController.logError(
                it.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }

        kotlin.runCatching {
            // Extras are collected for AdMobAdapter. The bundle is attached even when it ends up
            // empty, for example with consent unknown, tracking allowed and no collapsible value.
            val extras = Bundle()
            val consentStatus = CrackleSettings.gdprConsent
            // npa=1 is sent only when gdprConsent is explicitly false. A null consent (unknown)
            // sends nothing, the same as granted consent.
            if (consentStatus != null && !consentStatus) {
                extras.putString("npa", "1")
            }
            val lmtEnabled = CrackleSettings.doNotTrackStatus
            // rdp=1 is added only when doNotTrackStatus is true. null and false add nothing.
            if (lmtEnabled == true) {
                extras.putInt("rdp", 1)
            }
            // collapsible comes from loadBannerAd or loadUnifiedAd. The value is forwarded
            // unchanged, and an empty string means the key is left out.
            if (collapsible.isNotEmpty()) {
                extras.putString("collapsible", collapsible)
            }
            builder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            )
        }.onFailure {
            AdController.logError(
                it.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }

        // Built even when some sections above failed, so a request with partial targeting can
        // still be sent rather than the load being abandoned.
        return builder.build()
    }

    /**
     * The Double volume is narrowed to Float for MobileAds.setAppVolume. Any throwable is
     * swallowed without logging, and the context parameter is not needed for the call.
     */
    override fun setAppVolume(context: Context, volume: Double){
            try {
                MobileAds.setAppVolume(volume.toFloat())
            }catch (_: Throwable) {

            }
    }

    /**
     * True exactly for the ten formats listed and false for any other, for example AdFormat.U,
     * AdFormat.N or AdFormat.FSN.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B || adFormat is AdFormat.LB ||
                adFormat is AdFormat.RB || adFormat is AdFormat.LeB ||
                adFormat is AdFormat.CB || adFormat is AdFormat.AB
                || adFormat is AdFormat.I || adFormat is AdFormat.R
                || adFormat is AdFormat.RI || adFormat is AdFormat.AO
    }

    /**
     * Code -1 with the message "Internal Error". The load paths return it on caught exceptions, on
     * empty or unsupported ssUnits entries, and the show paths return it when the ad object has an
     * unrecognised type.
     */
    internal fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    /**
     * To destroy interstitial ads
     * @param ad The ad object to be destroyed.
     */
    override fun destroyInterstitialAd(ad: Any) {
        // Only CrackleNativeAd wrappers are destroyed, by delegating to destroyNativeAd. An
        // AdManagerInterstitialAd or any other object passed here is left as is.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (error: Throwable) {
            AdController.logError(
                error.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * To destroy rewarded ads
     * @param ad The ad object to be destroyed.
     */
    override fun destroyRewardedAd(ad: Any) {
        // As with interstitials, only a CrackleNativeAd wrapper is destroyed. A RewardedAd,
        // AdManagerInterstitialAd or RewardedInterstitialAd passed here is not touched.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (error: Throwable) {
            AdController.logError(
                error.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * To destroy rewarded interstitial ads
     * @param ad The ad object to be destroyed.
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        // Only a CrackleNativeAd wrapper is destroyed. The SDK's full-screen objects are left
        // alone.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (error: Throwable) {
            AdController.logError(
                error.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * To destroy native ads
     * @param ad The ad object to be destroyed.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        // The wrapper's ad field is typed loosely, so the SDK's NativeAd.destroy is called only
        // when it actually holds a NativeAd, and other contents are ignored.
        kotlin.runCatching {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        }.onFailure {
            AdController.logError(
                it.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * To destroy open ads
     * @param ad The ad object to be destroyed.
     */
    override fun destroyAppOpenAd(ad: Any) {
        // Only a CrackleNativeAd wrapper, as stored by the FSN loads in loadAppOpenAd, is
        // destroyed. An AppOpenAd object is left as is.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (error: Throwable) {
            AdController.logError(
                error.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * To destroy banner ads
     * @param mainView The ad object to be destroyed.
     */
    override fun destroyBannerAd(mainView: Any) {
        // Posted to the main thread because it touches views. Anything that is not a ViewGroup is
        // ignored.
        TaskRunner.runOnMainThread {
            kotlin.runCatching {
                if (mainView is ViewGroup) {
                    // Only the first child is inspected. On an empty group getChildAt(0) returns
                    // null, and both type checks below are false.
                    val adView = mainView.getChildAt(0)
                    if (adView is AdManagerAdView) {
                        adView.destroy()
                    }
                    if (adView is NativeAdView) {
                        adView.destroy()
                    }
                    // The view passed in can itself be the ad view, as with the AdManagerAdView
                    // registered by loadBannerAd and loadUnifiedAd, so it is destroyed directly as
                    // well as its first child.
                    if (mainView is AdManagerAdView) {
                        mainView.destroy()
                    }
                    if (mainView is NativeAdView) {
                        mainView.destroy()
                    }
                }
            }.onFailure {
                AdController.logError(
                    it.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * To registerWebView
     */
    override fun registerWebView(webView: WebView) {
        // Passed straight to MobileAds with no runCatching, unlike the rest of the class, so any
        // exception reaches the caller.
        MobileAds.registerWebView(webView)
    }

    /**
     * Builds the size list for adaptive formats. The first entry is always the adaptive size for
     * the current orientation: inline when type is exactly "inline", anchored for anything else,
     * including an empty string.
     */
    private fun adaptiveSizes(context: Context, adWidth: Int, type: String): List<AdSize> {
        val sizes = ArrayList<AdSize>()
        if (type == "inline") {
            sizes.add(
                AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                    context,
                    adWidth
                )
            )
        } else {
            sizes.add(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    adWidth
                )
            )
        }
        // The fixed sizes are offered only when at least 320 wide. For example, adWidth 360 with
        // "inline" gives the inline adaptive size, BANNER, LARGE_BANNER, 300x50, 300x100 and
        // MEDIUM_RECTANGLE, while adWidth 300 gives only the adaptive size.
        if (adWidth >= 320) {
            sizes.addAll(
                listOf(
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )
            )
            // MEDIUM_RECTANGLE is offered only for inline placements, not for anchored ones.
            if (type == "inline") {
                sizes.add(
                    AdSize.MEDIUM_RECTANGLE
                )
            }
        }
        return sizes
    }

    /**
     * Maps one AdFormat to the sizes it may be served in. loadBannerAd and loadUnifiedAd flatten
     * these lists across all requested formats. For example, AdFormat.B gives BANNER and 300x50,
     * while AdFormat.LB adds LARGE_BANNER and 300x100.
     */
    private fun toAdManagerAdSize(adFormat: AdFormat, context: Context): List<AdSize> {
        return when (adFormat) {
            is AdFormat.B, is AdFormat.U -> {
                listOf(
                    AdSize.BANNER,
                    AdSize(300, 50)
                )
            }

            is AdFormat.LB, is AdFormat.LU -> {
                listOf(
                    AdSize.LARGE_BANNER,
                    AdSize.BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )
            }

            AdFormat.RB, AdFormat.RU -> {
                listOf(
                    AdSize.MEDIUM_RECTANGLE,
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )
            }

            AdFormat.LeB, AdFormat.LeU -> {
                listOf(
                    AdSize.LEADERBOARD
                )
            }

            is AdFormat.CB -> {
                // A single custom size is built from the format's w and h as given, so whatever
                // numbers the caller set are sent unchecked.
                listOf(
                    AdSize(adFormat.w, adFormat.h)
                )
            }

            is AdFormat.CU -> {
                listOf(
                    AdSize(adFormat.w, adFormat.h)
                )
            }

            is AdFormat.AB -> {
                // The format's w is used as the adaptive width and its t selects inline versus
                // anchored sizing in adaptiveSizes.
                adaptiveSizes(context, adFormat.w, adFormat.t)
            }

            is AdFormat.AU -> {
                adaptiveSizes(context, adFormat.w, adFormat.t)
            }

            else -> {
                // Any format not listed above, such as AdFormat.N or AdFormat.I, falls back to a
                // single BANNER size.
                listOf(
                    AdSize.BANNER
                )
            }
        }
    }

    /**
     * The 0.5 added before truncating rounds positive values to the nearest pixel. For example, 50
     * dp at density 2.625 is 131.25, then 131.75, giving 131 px. 320 dp at 2.625 is exactly 840
     * px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Inflates binder.layoutResourceId, fills each bound asset view from the NativeAd, registers
     * those views on a new NativeAdView, and returns that NativeAdView with the layout inside. Any
     * failure, or a wrapper that does not hold a NativeAd, yields an empty FrameLayout instead, so
     * callers always get a ViewGroup to add.
     */
    override fun showNativeAd(
        context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder
    ): ViewGroup {

        // runCatching is inline, so the return adView inside it leaves showNativeAd directly. Only
        // the failure and non-NativeAd paths reach the FrameLayout at the end.
        kotlin.runCatching {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // One NativeAdView and one MediaView are created per call, so the same
                // CrackleNativeAd shown twice produces two separate view trees.
                val adView = NativeAdView(context)

                val mediaContentView = MediaView(context)

                // Inflated with a null root, so the layout's own root layout params are not
                // applied here. The view is later placed as the only child of adView.
                val mainView =
                    LayoutInflater.from(context)
                        .inflate(binder.layoutResourceId, null)

                // Each asset is filled inside its own try, so a missing view id or a wrong view
                // type in the layout loses only that asset and is logged, and the remaining assets
                // still load.
                try {
                    // -1 marks an asset the binder did not set. Such assets are neither looked up
                    // nor registered with the NativeAdView.
                    if (binder.headlineTextViewId != -1) {
                        val headlineText = mainView.findViewById<TextView>(binder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headlineText.text = nativeAd.headline
                            adView.headlineView = headlineText
                        } else {
                            // A missing headline hides the view with INVISIBLE rather than GONE,
                            // so it keeps its space in the layout.
                            headlineText.visibility = View.INVISIBLE
                        }
                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try {
                    if (binder.callToActionButtonId != -1) {
                        val callToActionButton =
                            mainView.findViewById<View>(binder.callToActionButtonId)

                        // A call-to-action view that is not a TextView, such as an ImageView, is
                        // registered without text. A Button is a TextView subclass, so it takes
                        // the next branch and gets the callToAction text. With no callToAction,
                        // the view is hidden in either case.
                        if (callToActionButton !is TextView && nativeAd.callToAction != null) {
                            adView.callToActionView = callToActionButton
                        } else if (callToActionButton is TextView && nativeAd.callToAction != null) {
                            callToActionButton.text = nativeAd.callToAction
                            adView.callToActionView = callToActionButton
                        } else {
                            callToActionButton.visibility = View.INVISIBLE
                        }
                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try {
                    // The MediaView created above is inserted into the binder's container only
                    // when the ad has media content. Otherwise the container is hidden. A
                    // container id missing from the layout skips the addView through ?., but the
                    // MediaView is still registered.
                    if (binder.mediaContentViewGroupId != -1) {
                        val mediaContentContainer =
                            mainView.findViewById<ViewGroup>(binder.mediaContentViewGroupId)
                        if (nativeAd.mediaContent != null) {
                            mediaContentView.mediaContent = nativeAd.mediaContent
                            mediaContentContainer?.addView(mediaContentView)
                            adView.mediaView = mediaContentView
                        } else {
                            mediaContentContainer.visibility = View.INVISIBLE
                        }

                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try {
                    if (binder.bodyTextViewId != -1) {
                        val bodyText = mainView.findViewById<TextView>(binder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyText.text = nativeAd.body
                            adView.bodyView = bodyText
                        } else {
                            bodyText.visibility = View.INVISIBLE
                        }
                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try {
                    // The icon is drawn from the ad's drawable. An icon with a null drawable still
                    // registers the view and leaves it blank.
                    if (binder.iconImageViewId != -1) {
                        val iconView = mainView.findViewById<ImageView>(binder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            iconView.setImageDrawable(nativeAd.icon?.drawable)
                            adView.iconView = iconView
                        } else {
                            iconView.visibility = View.INVISIBLE
                        }
                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }


                try {
                    // The outer check skips the block when there is no container id or the ad has
                    // no rating. The inner try logs lookup or view errors separately from the
                    // outer one.
                    if (binder.starRatingContentViewGroupId != -1 && nativeAd.starRating != null) {
                        try {
                            val starRatingContainer = mainView.findViewById<ViewGroup>(
                                binder.starRatingContentViewGroupId
                            )
                            val starRating: Double? = nativeAd.starRating
                            // Only ratings above 4 are drawn. For example, 4.5 adds a five-star
                            // RatingBar set to 4.5 and makes the container visible, while 4.0 or
                            // 3.8 hide the container.
                            if (starRating != null && starRating.toFloat() > 4) {
                                starRatingContainer.visibility = View.VISIBLE
                                val ratingBar = RatingBar(context)
                                ratingBar.numStars = 5
                                ratingBar.rating = starRating.toFloat()
                                starRatingContainer.addView(ratingBar)

                                // The container, not the RatingBar, is registered as the
                                // star-rating view. Each call adds a new RatingBar to it, because
                                // the container comes from a freshly inflated layout.
                                adView.starRatingView = starRatingContainer
                            } else {
                                starRatingContainer.visibility = View.INVISIBLE
                            }
                        } catch (error: Throwable) {
                            AdController.logError(error.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                        }
                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try {
                    // A single secondary TextView serves two assets. A non-empty store wins and is
                    // registered as storeView, a non-empty advertiser is used otherwise and
                    // registered as advertiserView, and with neither the view is hidden. Only one
                    // of the two assets is ever registered.
                    if (binder.advertiserTextViewId != -1) {
                        val advertiserText =
                            mainView.findViewById<TextView>(binder.advertiserTextViewId)
                        when {
                            !nativeAd.store.isNullOrEmpty() -> {
                                advertiserText.text = nativeAd.store
                                adView.storeView = advertiserText
                            }

                            !nativeAd.advertiser.isNullOrEmpty() -> {
                                advertiserText.text = nativeAd.advertiser
                                adView.advertiserView = advertiserText
                            }

                            else -> advertiserText.visibility = View.INVISIBLE
                        }
                    }
                } catch (error: Throwable) {
                    AdController.logError(
                        error.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                // The ad is bound after all asset views have been registered on adView, so the
                // NativeAdView knows them when the ad is attached.
                adView.nativeAd = nativeAd
                // Clearing first leaves the inflated layout as the only child of adView.
                adView.removeAllViews()
                adView.addView(mainView)
                return adView
            } else {
                // A wrapper whose ad is not a NativeAd is logged with its toString and falls
                // through to the empty FrameLayout.
                AdController.logError(
                    "adNative=${ad}",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        }.onFailure {
            val error = it.stackTraceToString()
            AdController.logError(
                error,
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Empty placeholder returned on every non-success path, so callers can add the result
        // without a null check.
        return FrameLayout(context)
    }

    /**
     * Wraps views supplied by the caller in a NativeAdView. With mainView given, assets are taken
     * by position from otherViews. Without it, assets are matched by tag, and the media view is
     * moved into the NativeAdView in place. As in showNativeAd, failures return an empty
     * FrameLayout.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        otherViews: List<View>
    ): ViewGroup {
        kotlin.runCatching {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The NativeAdView is created with the container's context, not with the context
                // parameter, which is used only for the fallback FrameLayout.
                val nativeAdView = NativeAdView(container.context)
                // With a mainView, otherViews must hold at least five views in the order icon,
                // headline, advertiser, body, call to action. Fewer throws
                // IndexOutOfBoundsException, which runCatching turns into the empty FrameLayout
                // result.
                if (mainView != null) {
                    nativeAdView.addView(mainView)
                    nativeAdView.iconView = otherViews[0]
                    nativeAdView.headlineView = otherViews[1]
                    nativeAdView.advertiserView = otherViews[2]
                    nativeAdView.bodyView = otherViews[3]
                    nativeAdView.callToActionView = otherViews[4]
                    // A MediaView is registered as the media view and an ImageView as the image
                    // view. Any other type, or null, leaves both unset.
                    if (mediaView is MediaView) {
                        nativeAdView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        nativeAdView.imageView = mediaView
                    }
                    nativeAdView.nativeAd = nativeAd
                } else {
                    // Views are matched to ad assets by their integer tag
                    for (adView in otherViews) {
                        // Untagged views are skipped. A tag that is not an Int throws
                        // ClassCastException, which ends the whole method in the FrameLayout
                        // fallback. Tags other than 1, 3, 4, 5 and 8 are ignored.
                        val tag = adView.tag ?: continue
                        when (tag as Int) {
                            1 -> nativeAdView.headlineView = adView
                            8 -> nativeAdView.advertiserView = adView
                            3 -> nativeAdView.iconView = adView
                            4 -> nativeAdView.bodyView = adView
                            5 -> nativeAdView.callToActionView = adView
                        }
                    }
                    // Without a media view in a layout, the ad is set on the tagged views alone.
                    if (mediaView?.parent !is ViewGroup) nativeAdView.nativeAd = nativeAd
                    // The media view is lifted out of its parent and placed at full size inside
                    // nativeAdView, and nativeAdView is then added to that same parent. The
                    // NativeAdView ends up where the media view's parent is, appended after its
                    // other children.
                    mediaView?.let { mediaViewNotNull ->
                        val parentViewGroup: ViewGroup? =
                            mediaViewNotNull.parent as? ViewGroup
                        if (parentViewGroup != null) {
                            var isRelativeOrFrameLayout = true
                            // The media view must be removed from its old parent first, because a
                            // View can have only one parent and adding it to nativeAdView would
                            // otherwise throw.
                            parentViewGroup.removeView(mediaViewNotNull)
                            if (!(parentViewGroup is RelativeLayout) && !(parentViewGroup is FrameLayout)) {
                                isRelativeOrFrameLayout = false
                            }
                            var useView: View = mediaViewNotNull
                            // In a parent other than RelativeLayout or FrameLayout, a MediaView
                            // with video content is replaced by a PlaceholderMediaView in the
                            // wrapper. The original MediaView only gets the ad's media content set
                            // and is not re-added.
                            if (!isRelativeOrFrameLayout && mediaViewNotNull is MediaView) {
                                val mediaContent =
                                    mediaViewNotNull.mediaContent
                                if (mediaContent?.hasVideoContent() == true) {
                                    val placeholderMediaView =
                                        PlaceholderMediaView(
                                            container.context
                                        )
                                    mediaViewNotNull.setMediaContent(
                                        nativeAd
                                            .mediaContent
                                    )
                                    useView =
                                        placeholderMediaView
                                }
                            }
                            // The chosen view fills nativeAdView in both dimensions.
                            nativeAdView.addView(
                                useView,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )

                            // The view actually added is what gets registered, so in the video
                            // case above the PlaceholderMediaView is registered if it is a
                            // MediaView or ImageView.
                            if (useView is MediaView) {
                                nativeAdView.mediaView = useView
                            } else if (useView is ImageView) {
                                nativeAdView.imageView = useView
                            }
                            // Bound only after the media view is registered. This is the binding
                            // point for the media path, whereas the earlier conditional binds the
                            // ad when the media view has no ViewGroup parent.
                            nativeAdView.nativeAd = nativeAd
                            val params = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // RelativeLayout and FrameLayout lay the wrapper out through normal
                            // passes with match-parent params.
                            if (isRelativeOrFrameLayout) {
                                parentViewGroup.addView(nativeAdView, params)
                            } else {
                                // Other parents get the wrapper measured and laid out by hand,
                                // exactly to their current width and height, before it is added,
                                // so it has a size at once. A parent that has not been laid out
                                // yet reports 0 and gives a 0 by 0 result.
                                nativeAdView.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                        parentViewGroup.width,
                                        View.MeasureSpec.EXACTLY
                                    ),
                                    View.MeasureSpec.makeMeasureSpec(
                                        parentViewGroup.height,
                                        View.MeasureSpec.EXACTLY
                                    )
                                )
                                nativeAdView.layout(
                                    0,
                                    0,
                                    parentViewGroup.width,
                                    parentViewGroup.height
                                )
                                parentViewGroup.addView(nativeAdView)
                            }
                        }
                    }
                }
                // Reached only when the ad is a NativeAd. The returned NativeAdView may already be
                // attached to the media view's parent, so callers adding it elsewhere would hit a
                // second parent.
                return nativeAdView
            }
        }.onFailure {
            val error = it.stackTraceToString()
            AdController.logError(
                error,
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Reached when the wrapper holds something other than a NativeAd, or after a caught
        // failure.
        return FrameLayout(context)
    }

    /**
     * Loads one native ad for id on a background task. A success is registered with AdController
     * as AdFormat.N with zero size and reported through onAdLoaded. There are no ssUnits, counter
     * or trigger flag here, so every callback goes straight to the listener. previousAd and
     * refreshTime are not read.
     */
    override fun loadNativeAd(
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
    ) {
        TaskRunner.runBackgroundTask {
            kotlin.runCatching {
                // tempUuid is captured by the success and click/impression callbacks, so those
                // callbacks see the suffixed value once the ad has loaded.
                var tempUuid = uuid
                val adLoader = AdLoader.Builder(context, id).forNativeAd {
                    // The current millisecond time is appended. For example, uuid "abc" becomes
                    // "abc_123" and is then registered and used for click and impression
                    // reporting.
                    tempUuid += "_${System.currentTimeMillis()}"
                    it.responseInfo?.let { info ->
                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                    }
                    // The ad is stored as a CrackleNativeAd built by convertToCrackleNativeAd.
                    // cacheTime of 0 or less is replaced by 55 before registering.
                    AdController.register(
                        context.applicationContext, getName(), AdFormat.N,
                        convertToCrackleNativeAd(it, context),
                        if (cacheTime > 0) cacheTime else 55,
                        placementId,
                        CrackleAd(bidFloor, 0, 0),
                        tempUuid
                    )
                    // valueMicros is in millionths of the currency unit, as the Mobile Ads SDK
                    // defines it. It is passed with 1000000 and the caller's paidEventListener to
                    // PaidEventReporter.
                    it.setOnPaidEventListener(object : OnPaidEventListener {
                        override fun onPaidEvent(adValue: AdValue) {
                            PaidEventReporter.report(
                                adValue.valueMicros,
                                1000000,
                                paidEventListener
                            )
                        }
                    })
                    // The listener is told only after registration, so the ad is already stored
                    // with AdController when onAdLoaded fires with the bid floor.
                    bannerListener.onAdLoaded(bidFloor)

                }.withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // Builds "error= <code>: <message>". It is logged together with the
                        // response info only when the SDK supplied one, while the listener always
                        // gets an AdsError whose code comes from getNoFillErrorCode(error.code).
                        val errorMessage = StringBuilder()
                        errorMessage.append("error= ").append(error.code).append(": ")
                            .append(error.message)
                        error.responseInfo?.toString()?.let { info ->
                            ResponseInfoLogger.log(info, errorMessage, AdController, context)
                        }
                        bannerListener.onAdFailedToLoad(
                            AdsError(getNoFillErrorCode(error.code))
                        )
                        // initFinished runs only on load failure in this method. A successful load
                        // does not call it.
                        initFinished()
                    }

                    override fun onAdOpened() {
                        bannerListener.onAdOpened()
                    }

                    override fun onAdClosed() {
                        bannerListener.onAdClose()
                    }

                    override fun onAdClicked() {
                        // Click and impression are reported to AdController under the current
                        // tempUuid before the listener is told.
                        AdController.onBannerAdAction(
                            uuid = tempUuid, context = context,
                            adapterName = getName(), AdsListener.ACTION_CLICK
                        )
                        bannerListener.onAdClick()
                    }

                    override fun onAdImpression() {
                        AdController.onBannerAdAction(
                            uuid = tempUuid, context = context,
                            adapterName = getName(), AdsListener.ACTION_IMPRESSION
                        )
                        bannerListener.onAdImpression()
                    }

                    // Left empty because success is already handled in the forNativeAd callback
                    // above.
                    override fun onAdLoaded() {
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()

                // The request carries no collapsible value, since only the floor and targeting map
                // are passed.
                adLoader.loadAd(getAdManagerAdRequest(bidFloor, customTargetingMap))
            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Exceptions while building the loader or request are logged and reported as the
                // -1 internal error. Exceptions thrown later inside SDK callbacks are not caught
                // by this runCatching.
                bannerListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads a banner-style ad for id that may come back as an AdManagerAdView in any size from
     * adFormats, or as a native ad rendered into a banner template. An optional FSN native unit
     * from ssUnits is raced against it. The first success wins the single onAdLoaded, and failure
     * is reported once both loads have failed. adFormats must be non-empty, since adFormats[0] is
     * read; an empty list throws and is reported as the internal error.
     */
    override fun loadBannerAd(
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
    ) {
        TaskRunner.runBackgroundTask {
            kotlin.runCatching {
                // Shared by every success callback, in both loaders and both result kinds, so only
                // the first success calls onAdLoaded. Later successes are still registered with
                // AdController.
                val isTriggered = AtomicBoolean(false)
                // One pending load for the main unit plus one per extra unit
                val count = AtomicInteger(0)
                // Only a non-empty FSN entry is loaded (below), so count starts at 2 with one and at
                // 1 without. Every load is matched by exactly one decrement, from its failure.
                val requestedSsuAdLoad = if (ssUnits[AdFormat.FSN].isNullOrEmpty()) 0 else 1
                count.getAndAdd(requestedSsuAdLoad + 1)
                // Only the first format decides the collapsible value. For example, [AdFormat.B
                // with p "bottom", AdFormat.RB] sends collapsible=bottom, while a first format of
                // AdFormat.RB or AdFormat.CB sends none.
                val collapsible: String = when (adFormats[0]) {
                    is AdFormat.B -> (adFormats[0] as AdFormat.B).p
                    is AdFormat.LB -> (adFormats[0] as AdFormat.LB).p
                    is AdFormat.AB -> (adFormats[0] as AdFormat.AB).p
                    else -> {
                        ""
                    }
                }
                // This request, with collapsible, is used only for the main unit. The FSN loader
                // below builds its own request without collapsible.
                val finalAdRequest = getAdManagerAdRequest(
                    bidFloor, customTargetingMap, collapsible
                )
                var tempUuid = uuid
                // Sizes from all formats are concatenated in order without removing duplicates.
                // For example, [LB, B] gives LARGE_BANNER, BANNER, 300x50, 300x100, BANNER,
                // 300x50.
                val adSizes: List<AdSize> = adFormats.flatMap { toAdManagerAdSize(it, context) }
                // The same loader accepts either a native ad or a banner view for this unit, and
                // the SDK calls whichever matches what was served.
                val adLoader = AdLoader.Builder(context, id).forNativeAd {
                    tempUuid += "_${System.currentTimeMillis()}"
                    // A native result is framed as a 320x50 dp centered container by default. The
                    // block below enlarges it for AdFormat.LB and AdFormat.RB.
                    val containerLayout =
                        RelativeLayout(context)
                    val layoutParams = FrameLayout.LayoutParams(
                        dpToPx(context, 320f),
                        dpToPx(context, 50f)
                    )
                    layoutParams.gravity = Gravity.CENTER
                    containerLayout.layoutParams = layoutParams
                    // Size recorded with the registration. It starts at 320x50 and is mutated
                    // below to match the container chosen for the first format.
                    val crackleAd =
                        CrackleAd(bidFloor, 320, 50)
                    // Default template with headline, advertiser, icon, options and call to action
                    // only, with no body, media or rating.
                    var nativeViewBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setOptionsContentViewGroupId(R.id.options_view)
                            .setCallToActionButtonId(R.id.cta).build()
                    // For AdFormat.LB the container becomes 320x100 dp and adds body and
                    // star-rating views. For AdFormat.RB it becomes 300x250 dp and also adds the
                    // media view. Every other first format keeps the 320x50 template.
                    when (adFormats[0]) {
                        is AdFormat.LB -> {
                            val layoutParams = FrameLayout.LayoutParams(
                                dpToPx(context, 320f),
                                dpToPx(context, 100f)
                            )
                            layoutParams.gravity = Gravity.CENTER
                            containerLayout.layoutParams = layoutParams
                            crackleAd.height = 100
                            nativeViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setStarRatingContentViewGroupId(
                                        R.id.rating_bar_frame
                                    )
                                    .setOptionsContentViewGroupId(R.id.options_view)
                                    .setCallToActionButtonId(R.id.cta).build()
                        }

                        AdFormat.RB -> {
                            val layoutParams = FrameLayout.LayoutParams(
                                dpToPx(context, 300f),
                                dpToPx(context, 250f)
                            )
                            layoutParams.gravity = Gravity.CENTER
                            containerLayout.layoutParams = layoutParams
                            crackleAd.width = 300
                            crackleAd.height = 250
                            nativeViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setMediaContentViewGroupId(R.id.ad_media)
                                    .setStarRatingContentViewGroupId(
                                        R.id.rating_bar_frame
                                    )
                                    .setOptionsContentViewGroupId(R.id.options_view)
                                    .setCallToActionButtonId(R.id.cta).build()
                        }

                        else -> {}
                    }
                    // The native ad is rendered through showNativeAd into the container. A
                    // rendering failure still registers the container, with an empty FrameLayout
                    // inside.
                    containerLayout.removeAllViews()
                    containerLayout.addView(
                        showNativeAd(
                            context,
                            convertToCrackleNativeAd(it, context), nativeViewBinder
                        )
                    )
                    it.responseInfo?.let { info ->
                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                    }
                    // Registered under the first requested format, with the container (not the
                    // NativeAd) as the stored object, so destroyBannerAd later receives the
                    // RelativeLayout.
                    AdController.register(
                        context.applicationContext, getName(), adFormats[0], listOf(containerLayout),
                        if (cacheTime > 0) cacheTime else 55,
                        placementId,
                        crackleAd, tempUuid
                    )
                    it.setOnPaidEventListener(object : OnPaidEventListener {
                        override fun onPaidEvent(adValue: AdValue) {
                            PaidEventReporter.report(
                                adValue.valueMicros,
                                1000000,
                                paidEventListener
                            )
                        }
                    })
                    // Only the first success of either kind, from either loader, calls onAdLoaded.
                    if (isTriggered.compareAndSet(false, true)) {
                        bannerListener.onAdLoaded(bidFloor)
                    }

                }.forAdManagerAdView({
                    // Appends to the same tempUuid as the other callbacks. After two successes
                    // with uuid "abc" it reads like "abc_100_250", and click and impression
                    // callbacks use whatever value is current.
                    tempUuid += "_${System.currentTimeMillis()}"
                    // A view the SDK returns already attached is detached by clearing every child
                    // of its parent, not only this view.
                    val viewParent = it.parent
                    if (viewParent != null) {
                        (viewParent as? ViewGroup)?.removeAllViews()
                    }
                    it.responseInfo?.let { info ->
                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                    }
                    // The served size is recorded. If the view has no adSize, 320x250 is assumed.
                    AdController.register(
                        context.applicationContext, getName(), adFormats[0],
                        listOf(it),
                        if (cacheTime > 0) cacheTime else 55,
                        placementId,
                        CrackleAd(
                            bidFloor,
                            it.adSize?.width ?: 320,
                            it.adSize?.height ?: 250
                        ), tempUuid
                    )
                    it.setOnPaidEventListener(object : OnPaidEventListener {
                        override fun onPaidEvent(adValue: AdValue) {
                            PaidEventReporter.report(
                                adValue.valueMicros,
                                1000000,
                                paidEventListener
                            )
                        }
                    })
                    if (isTriggered.compareAndSet(false, true)) {
                        bannerListener.onAdLoaded(bidFloor)
                    }
                }, *adSizes.toTypedArray()).withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // With an FSN unit, count starts at 2. If the main unit fails first, count
                        // drops to 1 and nothing is reported. When the FSN load then fails it
                        // reaches 0, and with isTriggered still false the listener gets one
                        // onAdFailedToLoad built from this last error's code. A success on either
                        // load blocks the failure report.
                        if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                            val errorMessage = StringBuilder()
                            errorMessage.append("error= ").append(error.code).append(": ")
                                .append(error.message)
                            error.responseInfo?.toString()?.let { info ->
                                ResponseInfoLogger.log(
                                    info,
                                    errorMessage,
                                    AdController,
                                    context
                                )
                            }
                            bannerListener.onAdFailedToLoad(
                                AdsError(getNoFillErrorCode(error.code))
                            )
                        }
                        // Runs on every failure, so with an FSN unit one loadBannerAd call can
                        // invoke initFinished twice.
                        initFinished()
                    }

                    override fun onAdOpened() {
                        bannerListener.onAdOpened()
                    }

                    override fun onAdClosed() {
                        bannerListener.onAdClose()
                    }

                    // These callbacks serve the main unit's banner or native result and report
                    // under tempUuid as it stands when the event arrives.
                    override fun onAdClicked() {
                        AdController.onBannerAdAction(
                            uuid = tempUuid, context = context,
                            adapterName = getName(), AdsListener.ACTION_CLICK
                        )
                        bannerListener.onAdClick()
                    }

                    override fun onAdImpression() {
                        AdController.onBannerAdAction(
                            uuid = tempUuid, context = context,
                            adapterName = getName(), AdsListener.ACTION_IMPRESSION
                        )
                        bannerListener.onAdImpression()
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()

                // The main load is started before the FSN load, but either may finish first, and
                // the shared count and flag decide the outcome regardless of order.
                adLoader.loadAd(
                    finalAdRequest
                )

                // A missing or empty FSN entry starts no second load, which matches count having
                // been set to 1 for that case above.
                ssUnits[AdFormat.FSN]?.let { adId ->
                    if (adId.isNotEmpty()) {
                        val nativeAdLoader =
                            AdLoader.Builder(context, adId).forNativeAd {
                                // The FSN result appends to the same tempUuid as the main unit's
                                // callbacks, so both loaders' later events share one growing id.
                                tempUuid += "_${System.currentTimeMillis()}"
                                // The FSN native ad is framed with the same default 320x50
                                // container as the main unit's native result.
                                val containerLayout = RelativeLayout(context)
                                val layoutParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 320f),
                                    dpToPx(context, 50f)
                                )
                                layoutParams.gravity = Gravity.CENTER
                                containerLayout.layoutParams = layoutParams
                                val crackleAd =
                                    CrackleAd(bidFloor, 320, 50)
                                // Same template choice as for the main native result: the default
                                // banner template, switched below by the first requested format.
                                var nativeViewBinder =
                                    CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                                        .setHeadlineTextViewId(R.id.headline_txt)
                                        .setAdvertiserTextViewId(R.id.secondary_txt)
                                        .setIconImageViewId(R.id.ad_icon)
                                        .setOptionsContentViewGroupId(R.id.options_view)
                                        .setCallToActionButtonId(R.id.cta).build()
                                // LB and RB adjust container size, recorded size and template here
                                // exactly as for the main unit, so an FSN ad fills the same slot
                                // shape.
                                when (adFormats[0]) {
                                    is AdFormat.LB -> {
                                        val layoutParams = FrameLayout.LayoutParams(
                                            dpToPx(context, 320f),
                                            dpToPx(context, 100f)
                                        )
                                        layoutParams.gravity = Gravity.CENTER
                                        containerLayout.layoutParams = layoutParams
                                        crackleAd.height = 100
                                        nativeViewBinder =
                                            CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                                                .setHeadlineTextViewId(R.id.headline_txt)
                                                .setBodyTextViewId(R.id.body_txt)
                                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                                .setIconImageViewId(R.id.ad_icon)
                                                .setStarRatingContentViewGroupId(
                                                    R.id.rating_bar_frame
                                                )
                                                .setOptionsContentViewGroupId(R.id.options_view)
                                                .setCallToActionButtonId(R.id.cta).build()
                                    }

                                    AdFormat.RB -> {
                                        val layoutParams = FrameLayout.LayoutParams(
                                            dpToPx(context, 300f),
                                            dpToPx(context, 250f)
                                        )
                                        layoutParams.gravity = Gravity.CENTER
                                        containerLayout.layoutParams = layoutParams
                                        crackleAd.width = 300
                                        crackleAd.height = 250
                                        nativeViewBinder =
                                            CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
                                                .setHeadlineTextViewId(R.id.headline_txt)
                                                .setBodyTextViewId(R.id.body_txt)
                                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                                .setIconImageViewId(R.id.ad_icon)
                                                .setMediaContentViewGroupId(R.id.ad_media)
                                                .setStarRatingContentViewGroupId(
                                                    R.id.rating_bar_frame
                                                )
                                                .setOptionsContentViewGroupId(R.id.options_view)
                                                .setCallToActionButtonId(R.id.cta).build()
                                    }

                                    else -> {}
                                }
                                // Rendered through showNativeAd like the main unit's native
                                // result. On failure the container holds an empty FrameLayout.
                                containerLayout.removeAllViews()
                                containerLayout.addView(
                                    showNativeAd(
                                        context, convertToCrackleNativeAd(it, context),
                                        nativeViewBinder
                                    )
                                )
                                it.responseInfo?.let { info ->
                                    ResponseInfoLogger.log(
                                        info,
                                        info.toString(),
                                        AdController,
                                        context
                                    )
                                }
                                // Registered under adFormats[0], not under AdFormat.FSN, so the
                                // stored entry matches the slot that was requested.
                                AdController.register(
                                    context.applicationContext, getName(), adFormats[0],
                                    listOf(containerLayout),
                                    if (cacheTime > 0) cacheTime else 55,
                                    placementId,
                                    crackleAd, tempUuid
                                )
                                it.setOnPaidEventListener(object : OnPaidEventListener {
                                    override fun onPaidEvent(adValue: AdValue) {
                                        PaidEventReporter.report(
                                            adValue.valueMicros,
                                            1000000,
                                            paidEventListener
                                        )
                                    }
                                })
                                // A success from the FSN unit counts as the single onAdLoaded only
                                // if the main unit has not already succeeded.
                                if (isTriggered.compareAndSet(false, true)) {
                                    bannerListener.onAdLoaded(bidFloor)
                                }
                            }.withAdListener(object :
                                AdListener() {
                                override fun onAdFailedToLoad(error: LoadAdError) {
                                    // The FSN failure decrements the same count as the main unit's
                                    // failure, so whichever of the two fails last, with no
                                    // success, reports the no-fill error.
                                    if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                        val errorMessage = StringBuilder()
                                        errorMessage.append("error= ").append(error.code)
                                            .append(": ").append(error.message)
                                        error.responseInfo?.toString()?.let { info ->
                                            ResponseInfoLogger.log(
                                                info,
                                                errorMessage,
                                                AdController,
                                                context
                                            )
                                        }
                                        bannerListener.onAdFailedToLoad(
                                            AdsError(getNoFillErrorCode(error.code))
                                        )
                                    }
                                    // Called on each FSN failure as well, independently of whether
                                    // the listener was told.
                                    initFinished()
                                }

                                override fun onAdOpened() {
                                    bannerListener.onAdOpened()
                                }

                                override fun onAdClosed() {
                                    bannerListener.onAdClose()
                                }

                                override fun onAdClicked() {
                                    AdController.onBannerAdAction(
                                        uuid = tempUuid, context = context,
                                        adapterName = getName(), AdsListener.ACTION_CLICK
                                    )
                                    bannerListener.onAdClick()
                                }

                                override fun onAdImpression() {
                                    AdController.onBannerAdAction(
                                        uuid = tempUuid, context = context,
                                        adapterName = getName(), AdsListener.ACTION_IMPRESSION
                                    )
                                    bannerListener.onAdImpression()
                                }
                            }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
                        // Uses a fresh request from getAdManagerAdRequest without the collapsible
                        // value.
                        nativeAdLoader.loadAd(
                            getAdManagerAdRequest(bidFloor, customTargetingMap)
                        )
                    }
                }

            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Setup exceptions, including an empty adFormats list, end here. An FSN load may
                // already have been started if the failure came after it.
                bannerListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads either a native ad or an AdManagerAdView from a single unit id, with no ssUnits
     * racing, counter or trigger flag. Each success calls onAdLoaded, and each failure calls
     * onAdFailedToLoad and initFinished. adFormats must be non-empty, since adFormats[0] is read.
     */
    override fun loadUnifiedAd(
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
    ) {
        TaskRunner.runBackgroundTask {
            kotlin.runCatching {
                // The collapsible argument is sent when given; else the first format's p, for U, LU
                // and AU only.
                val formatCollapsible: String = when (adFormats[0]) {
                    is AdFormat.U -> (adFormats[0] as AdFormat.U).p
                    is AdFormat.LU -> (adFormats[0] as AdFormat.LU).p
                    is AdFormat.AU -> (adFormats[0] as AdFormat.AU).p
                    else -> {
                        ""
                    }
                }
                // A non-empty collapsible argument wins. Otherwise the first format's p is used
                // for U, LU and AU, and an empty value for anything else. For example, collapsible
                // "" with first format AU whose p is "top" sends collapsible=top.
                val finalAdRequest = getAdManagerAdRequest(
                    bidFloor, customTargetingMap, collapsible.ifEmpty { formatCollapsible }
                )
                var tempUuid = uuid
                // As in loadBannerAd, sizes from every format are concatenated in order,
                // duplicates included.
                val adSizes: List<AdSize> = adFormats.flatMap { toAdManagerAdSize(it, context) }
                val adLoader = AdLoader.Builder(context, id).forNativeAd {
                    tempUuid += "_${System.currentTimeMillis()}"
                    it.responseInfo?.let { info ->
                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                    }
                    // A native result is registered as a CrackleNativeAd with zero size under the
                    // first format, rather than being rendered into a container as loadBannerAd
                    // does.
                    AdController.register(
                        context.applicationContext, getName(), adFormats[0],
                        convertToCrackleNativeAd(it, context),
                        if (cacheTime > 0) cacheTime else 55,
                        placementId,
                        CrackleAd(bidFloor, 0, 0),
                        tempUuid
                    )
                    it.setOnPaidEventListener(object : OnPaidEventListener {
                        override fun onPaidEvent(adValue: AdValue) {
                            PaidEventReporter.report(
                                adValue.valueMicros,
                                1000000,
                                paidEventListener
                            )
                        }
                    })
                    // No trigger flag here, so every native success calls onAdLoaded directly.
                    bannerListener.onAdLoaded(bidFloor)

                }.forAdManagerAdView({
                    tempUuid += "_${System.currentTimeMillis()}"
                    it.responseInfo?.let { info ->
                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                    }
                    // A view already attached elsewhere is detached by clearing all children of
                    // its parent before registration.
                    val viewParent = it.parent
                    if (viewParent != null) {
                        (viewParent as? ViewGroup)?.removeAllViews()
                    }
                    // The view itself is stored. With no adSize, 320x250 is recorded.
                    AdController.register(
                        context.applicationContext, getName(), adFormats[0],
                        listOf(it),
                        if (cacheTime > 0) cacheTime else 55,
                        placementId,
                        CrackleAd(
                            bidFloor,
                            it.adSize?.width ?: 320,
                            it.adSize?.height ?: 250
                        ), tempUuid
                    )
                    it.setOnPaidEventListener(object : OnPaidEventListener {
                        override fun onPaidEvent(adValue: AdValue) {
                            PaidEventReporter.report(
                                adValue.valueMicros,
                                1000000,
                                paidEventListener
                            )
                        }
                    })
                    // Every banner-view success also calls onAdLoaded directly, without any
                    // first-success guard.
                    bannerListener.onAdLoaded(bidFloor)
                }, *adSizes.toTypedArray()).withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        val errorMessage = StringBuilder()
                        errorMessage.append("error= ").append(error.code).append(": ")
                            .append(error.message)
                        error.responseInfo?.toString()?.let { info ->
                            ResponseInfoLogger.log(info, errorMessage, AdController, context)
                        }
                        // There is only one load here, so each failure reaches the listener
                        // immediately with the error code from getNoFillErrorCode.
                        bannerListener.onAdFailedToLoad(
                            AdsError(getNoFillErrorCode(error.code))
                        )
                        // initFinished runs only on failure, once per failed load.
                        initFinished()
                    }

                    override fun onAdOpened() {
                        bannerListener.onAdOpened()
                    }

                    override fun onAdClosed() {
                        bannerListener.onAdClose()
                    }

                    override fun onAdClicked() {
                        AdController.onBannerAdAction(
                            uuid = tempUuid, context = context,
                            adapterName = getName(), AdsListener.ACTION_CLICK
                        )
                        bannerListener.onAdClick()
                    }

                    override fun onAdImpression() {
                        AdController.onBannerAdAction(
                            uuid = tempUuid, context = context,
                            adapterName = getName(), AdsListener.ACTION_IMPRESSION
                        )
                        bannerListener.onAdImpression()
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()

                // The single load carries the chosen collapsible value.
                adLoader.loadAd(finalAdRequest)
            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                bannerListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads an Ad Manager interstitial on the main thread through InterstitialLoadListener, and
     * starts a native load on a background task for each non-empty FSN entry in ssUnits. Every
     * other ssUnits entry is logged and counted down at once. count and isTriggered are shared
     * with InterstitialLoadListener, so the primary and FSN results follow one first-success and
     * last-failure rule.
     */
    override fun loadInterstitialAd(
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
    ) {
        // The whole setup runs on the main thread, and FSN native loaders are moved to background
        // tasks below.
        TaskRunner.runOnMainThread {
            kotlin.runCatching {
                val isTriggered = AtomicBoolean(false)
                val count = AtomicInteger(0)
                // Unlike loadBannerAd, every ssUnits entry is counted, including empty or
                // unsupported ones, which the loop then decrements at once. For example, with
                // {FSN: "", R: "u"} count starts at 3, drops to 1 in the loop, and only the
                // primary load is left pending.
                val requestedSsuAdLoad = ssUnits.size
                count.getAndAdd(requestedSsuAdLoad + 1)
                val adRequest = getAdManagerAdRequest(bidFloor, customTargetingMap)
                // The primary interstitial's result goes to InterstitialLoadListener, which
                // receives the same count, isTriggered, cacheTime and placementId as the FSN
                // callbacks below.
                AdManagerInterstitialAd.load(
                    context,
                    id,
                    adRequest, InterstitialLoadListener(
                        count,
                        isTriggered,
                        interstitialListener,
                        context,
                        bidFloor,
                        this,
                        cacheTime,
                        placementId,
                        paidEventListener
                    )
                )
                // Entries are handled one by one. Only FSN with a non-empty id starts a load, and
                // each other entry uses up its count immediately.
                for (ssUnit in ssUnits) {
                    val adFormat = ssUnit.key
                    val adUnitId = ssUnit.value
                    if (adFormat is AdFormat.FSN && adUnitId.isNotEmpty()) {
                        // The native loader for the FSN unit is built and started on a background
                        // task.
                        TaskRunner.runBackgroundTask {
                            val nativeAdLoader =
                                AdLoader.Builder(context, adUnitId).forNativeAd {
                                    it.responseInfo?.let { info ->
                                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                                    }
                                    // Stored as AdFormat.I with an empty uuid and zero size, so
                                    // show and destroy calls for interstitials receive a
                                    // CrackleNativeAd for this result.
                                    AdController.register(
                                        context.applicationContext, getName(),
                                        AdFormat.I,
                                        convertToCrackleNativeAd(it, context),
                                        if (cacheTime > 0) cacheTime else 55,
                                        placementId,
                                        CrackleAd(bidFloor, 0, 0),
                                        ""
                                    )
                                    it.setOnPaidEventListener(object : OnPaidEventListener {
                                        override fun onPaidEvent(adValue: AdValue) {
                                            PaidEventReporter.report(
                                                adValue.valueMicros,
                                                1000000,
                                                paidEventListener
                                            )
                                        }
                                    })
                                    // Reported as loaded only if neither the primary interstitial
                                    // nor another FSN unit succeeded first.
                                    if (isTriggered.compareAndSet(false, true)) {
                                        interstitialListener.onAdLoaded(bidFloor)
                                    }
                                }.withAdListener(object : AdListener() {
                                    override fun onAdFailedToLoad(error: LoadAdError) {
                                        // Only the failure that brings the shared count to 0, with
                                        // no success yet, reaches the listener.
                                        if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                            val errorMessage = StringBuilder()
                                            errorMessage.append("error= ").append(error.code)
                                                .append(": ").append(error.message)
                                            error.responseInfo?.toString()?.let { info ->
                                                ResponseInfoLogger.log(
                                                    info,
                                                    errorMessage,
                                                    AdController,
                                                    context
                                                )
                                            }
                                            interstitialListener.onAdFailedToLoad(
                                                AdsError(getNoFillErrorCode(error.code))
                                            )
                                        }
                                        // Runs on each FSN failure, whether or not it was the one
                                        // reported.
                                        initFinished()
                                    }

                                    override fun onAdOpened() {
                                        interstitialListener.onAdOpened()
                                    }

                                    override fun onAdClosed() {
                                        interstitialListener.onAdClose()
                                    }

                                    // These FSN callbacks forward clicks and impressions to the
                                    // listener only, with no AdController.onBannerAdAction call as
                                    // in the banner loads.
                                    override fun onAdClicked() {
                                        interstitialListener.onAdClick()
                                    }

                                    override fun onAdImpression() {
                                        interstitialListener.onAdImpression()
                                    }
                                }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
                            nativeAdLoader.loadAd(
                                getAdManagerAdRequest(bidFloor, customTargetingMap)
                            )
                        }
                    } else {
                        // An FSN entry with an empty id is logged and uses up its count. If every
                        // other load has already failed, this decrement reports the -1 internal
                        // error.
                        if (adFormat is AdFormat.FSN) {
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in interstitial",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            // count is shared with InterstitialLoadListener, so if that listener
                            // has already decremented for the primary load, reaching 0 here
                            // reports the internal error rather than a no-fill code.
                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                interstitialListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        } else {
                            // Any non-FSN entry is unsupported for interstitials. It is logged
                            // with its id and format, and its count is consumed the same way.
                            AdController.logError(
                                "unsupported ad format to call in interstitial, " +
                                        " ad unit Id = $adUnitId ad format = $adFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                interstitialListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        }
                    }
                }
            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Only exceptions raised during setup on the main thread land here. Errors in the
                // background FSN tasks are outside this runCatching.
                interstitialListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }


    /**
     * Mirrors loadInterstitialAd for app-open ads. AppOpenAd.load runs on the main thread with
     * AppOpenLoadListener, and non-empty FSN entries load native ads in the background. count and
     * isTriggered are shared between them so the listener hears one load or one failure.
     */
    override fun loadAppOpenAd(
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
    ) {

        TaskRunner.runOnMainThread {
            kotlin.runCatching {
                val isTriggered = AtomicBoolean(false)
                val count = AtomicInteger(0)
                val requestedSsuAdLoad = ssUnits.size
                count.getAndAdd(requestedSsuAdLoad + 1)
                // AppOpenLoadListener takes the shared count and isTriggered as well, in a
                // different argument order from the other listener classes.
                AppOpenAd.load(context,
                    id, getAdManagerAdRequest(bidFloor, customTargetingMap),
                    AppOpenLoadListener(
                        context,
                        bidFloor,
                        this,
                        cacheTime,
                        placementId,
                        isTriggered,
                        appOpenListener,
                        paidEventListener,
                        count
                    )
                )

                // As for interstitials, only FSN entries with a non-empty id start a load, and
                // every other entry consumes its count at once.
                for (ssUnit in ssUnits) {
                    val adFormat = ssUnit.key
                    val adUnitId = ssUnit.value
                    if (adFormat is AdFormat.FSN && adUnitId.isNotEmpty()) {
                        TaskRunner.runBackgroundTask {
                            val nativeAdLoader =
                                AdLoader.Builder(context, adUnitId).forNativeAd {
                                    it.responseInfo?.let { info ->
                                        ResponseInfoLogger.log(info, info.toString(), AdController, context)
                                    }
                                    // A native result is stored as AdFormat.AO with an empty uuid,
                                    // so showAppOpenAd will receive it as a CrackleNativeAd.
                                    AdController.register(
                                        context.applicationContext,
                                        getName(),
                                        AdFormat.AO,
                                        convertToCrackleNativeAd(it, context),
                                        if (cacheTime > 0) cacheTime else 55,
                                        placementId,
                                        CrackleAd(bidFloor, 0, 0),
                                        ""
                                    )
                                    it.setOnPaidEventListener(object : OnPaidEventListener {
                                        override fun onPaidEvent(adValue: AdValue) {
                                            PaidEventReporter.report(
                                                adValue.valueMicros,
                                                1000000,
                                                paidEventListener
                                            )
                                        }
                                    })
                                    // Reports loaded only for the first success among the app-open
                                    // ad and the FSN units.
                                    if (isTriggered.compareAndSet(false, true)) {
                                        appOpenListener.onAdLoaded(bidFloor)
                                    }
                                }.withAdListener(
                                    object :
                                        AdListener() {
                                        override fun onAdFailedToLoad(error: LoadAdError) {
                                            // The last pending load to fail, with no success
                                            // before it, triggers the single no-fill report.
                                            if (count.decrementAndGet() == 0 && !isTriggered.get()
                                            ) {
                                                val errorMessage = StringBuilder()
                                                errorMessage.append("error= ").append(error.code)
                                                    .append(": ").append(error.message)
                                                error.responseInfo?.toString()?.let { info ->
                                                    ResponseInfoLogger.log(
                                                        info,
                                                        errorMessage,
                                                        AdController,
                                                        context
                                                    )
                                                }
                                                appOpenListener.onAdFailedToLoad(
                                                    AdsError(getNoFillErrorCode(error.code))
                                                )
                                            }
                                            // initFinished runs on each FSN failure.
                                            initFinished()
                                        }

                                        override fun onAdOpened() {
                                            appOpenListener.onAdOpened()
                                        }

                                        override fun onAdClosed() {
                                            appOpenListener.onAdClose()
                                        }

                                        override fun onAdClicked() {
                                            appOpenListener.onAdClick()
                                        }

                                        override fun onAdImpression() {
                                            appOpenListener.onAdImpression()
                                        }
                                    }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
                            nativeAdLoader.loadAd(
                                getAdManagerAdRequest(bidFloor, customTargetingMap)
                            )
                        }
                    } else {
                        // An empty FSN id, or any other format, is logged and consumed. If it is
                        // the last pending count with no success, the listener gets the -1
                        // internal error.
                        if (adFormat is AdFormat.FSN) {
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in app open",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                appOpenListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        } else {
                            AdController.logError(
                                "unsupported ad format to call in app open, " +
                                        " ad unit Id = $adUnitId ad format = $adFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                appOpenListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        }
                    }
                }
            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Setup exceptions on the main thread are logged and reported as the internal
                // error.
                appOpenListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }


    /**
     * Loads a RewardedAd on the main thread and, from ssUnits, up to three kinds of alternatives:
     * AdManagerInterstitialAd for AdFormat.I, native for AdFormat.FSN and RewardedInterstitialAd
     * for AdFormat.RI. All share count and isTriggered, so the first success is reported once and
     * failure only after every load has failed. Other formats and empty ids are logged and counted
     * down at once.
     */
    override fun loadRewardedAd(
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
    ) {
        TaskRunner.runOnMainThread {
            kotlin.runCatching {
                val isTriggered = AtomicBoolean(false)
                val count = AtomicInteger(0)
                val requestedSsuAdLoad = ssUnits.size
                count.getAndAdd(requestedSsuAdLoad + 1)
                // RewardedLoadListener handles the primary rewarded result with the shared counter
                // and flag.
                RewardedAd.load(
                    context,
                    id,
                    getAdManagerAdRequest(bidFloor, customTargetingMap),
                    RewardedLoadListener(
                        count,
                        isTriggered,
                        rewardedAdListener,
                        context,
                        bidFloor,
                        this,
                        cacheTime,
                        placementId,
                        paidEventListener
                    )
                )
                for (ssUnit in ssUnits) {
                    val adFormat = ssUnit.key
                    val adUnitId = ssUnit.value
                    // An AdFormat.I entry loads an interstitial as an alternative full-screen ad
                    // for this rewarded slot. showRewardedAd has a matching branch for
                    // AdManagerInterstitialAd.
                    if (adFormat is AdFormat.I) {
                        if (adUnitId.isNotEmpty()) {
                            // RewardedFallbackInterstitialListener gets the same shared counter,
                            // flag and rewarded listener, so an interstitial success counts as
                            // this slot's load.
                            AdManagerInterstitialAd.load(
                                context, adUnitId,
                                getAdManagerAdRequest(bidFloor, customTargetingMap),
                                RewardedFallbackInterstitialListener(
                                    count,
                                    isTriggered,
                                    rewardedAdListener,
                                    context,
                                    bidFloor,
                                    this,
                                    cacheTime,
                                    placementId,
                                    paidEventListener
                                )
                            )
                        } else {
                            // An empty interstitial id uses up its count. If it is the last
                            // pending count with no success, the -1 internal error is reported.
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in rewarded",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                rewardedAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    } else if (adFormat is AdFormat.FSN) {
                        // An FSN entry loads a native ad on a background task. showRewardedAd
                        // later renders it through the full-screen native template.
                        if (adUnitId.isNotEmpty()) {
                            TaskRunner.runBackgroundTask {
                                val nativeAdLoader =
                                    AdLoader.Builder(context, adUnitId).forNativeAd {
                                        it.responseInfo?.let { info ->
                                            ResponseInfoLogger.log(
                                                info, info.toString(), AdController, context
                                            )
                                        }
                                        // Stored as AdFormat.R with an empty uuid and zero size.
                                        AdController.register(
                                            context.applicationContext,
                                            getName(),
                                            AdFormat.R,
                                            convertToCrackleNativeAd(it, context),
                                            if (cacheTime > 0) cacheTime else 55,
                                            placementId,
                                            CrackleAd(bidFloor, 0, 0),
                                            ""
                                        )
                                        it.setOnPaidEventListener(object : OnPaidEventListener {
                                            override fun onPaidEvent(adValue: AdValue) {
                                                PaidEventReporter.report(
                                                    adValue.valueMicros,
                                                    1000000,
                                                    paidEventListener
                                                )
                                            }
                                        })
                                        // Only the first success among all rewarded, interstitial,
                                        // native and rewarded interstitial loads calls onAdLoaded.
                                        if (isTriggered.compareAndSet(false, true)) {
                                            rewardedAdListener.onAdLoaded(bidFloor)
                                        }
                                    }.withAdListener(
                                        object :
                                            AdListener() {
                                            override fun onAdFailedToLoad(error: LoadAdError) {
                                                // A native failure reports no-fill only when it is
                                                // the last outstanding load and nothing has
                                                // succeeded.
                                                if (count.decrementAndGet() == 0 && !isTriggered.get()
                                                ) {
                                                    val errorMessage = StringBuilder()
                                                    errorMessage.append("error= ").append(error.code)
                                                        .append(": ").append(error.message)
                                                    error.responseInfo?.toString()?.let { info ->
                                                        ResponseInfoLogger.log(
                                                            info,
                                                            errorMessage,
                                                            AdController,
                                                            context
                                                        )
                                                    }
                                                    rewardedAdListener.onAdFailedToLoad(
                                                        AdsError(getNoFillErrorCode(error.code))
                                                    )
                                                }
                                                // initFinished runs on every native failure in this
                                                // path.
                                                initFinished()
                                            }

                                            override fun onAdOpened() {
                                                rewardedAdListener.onAdOpened()
                                            }

                                            override fun onAdClosed() {
                                                rewardedAdListener.onAdClose()
                                            }

                                            override fun onAdClicked() {
                                                rewardedAdListener.onAdClick()
                                            }

                                            override fun onAdImpression() {
                                                rewardedAdListener.onAdImpression()
                                            }
                                        }).withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                nativeAdLoader.loadAd(
                                    getAdManagerAdRequest(bidFloor, customTargetingMap)
                                )
                            }
                        } else {
                            // An FSN entry with an empty id is logged and consumed like the other
                            // empty ids.
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in rewarded",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                rewardedAdListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        }
                    } else if (adFormat is AdFormat.RI) {
                        // An AdFormat.RI entry loads a rewarded interstitial whose callbacks go to
                        // the rewarded listener through RewardedInterstitialLoadListener.
                        // showRewardedAd handles the resulting RewardedInterstitialAd.
                        if (adUnitId.isNotEmpty()) {
                            RewardedInterstitialAd.load(
                                context, adUnitId,
                                getAdManagerAdRequest(bidFloor, customTargetingMap),
                                RewardedInterstitialLoadListener(
                                    count,
                                    isTriggered,
                                    rewardedAdListener,
                                    context,
                                    bidFloor,
                                    this,
                                    cacheTime,
                                    placementId,
                                    paidEventListener
                                )
                            )
                        } else {
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in rewarded",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // An empty rewarded interstitial id consumes its count in the same
                            // way.
                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                rewardedAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    } else {
                        // Any other format cannot serve a rewarded slot. It is logged and its
                        // count is consumed.
                        AdController.logError(
                            "unsupported ad format to call in rewarded, " +
                                    " ad unit Id = $adUnitId ad format = $adFormat",
                            "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                        )
                        if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                            rewardedAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Setup failures are logged and reported as the internal error. Loads started
                // before the exception keep running.
                rewardedAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Mirrors loadRewardedAd for a rewarded interstitial primary. ssUnits may add an interstitial
     * (AdFormat.I) or native (AdFormat.FSN) alternative, and every other format is logged as
     * unsupported. All loads share count and isTriggered.
     */
    override fun loadRewardedInterstitialAd(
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
    ) {
        TaskRunner.runOnMainThread {
            kotlin.runCatching {
                val isTriggered = AtomicBoolean(false)
                val count = AtomicInteger(0)
                val requestedSsuAdLoad = ssUnits.size
                count.getAndAdd(requestedSsuAdLoad + 1)
                // RewardedInterstitialRootListener handles the primary result with the shared
                // counter and flag.
                RewardedInterstitialAd.load(
                    context,
                    id,
                    getAdManagerAdRequest(bidFloor, customTargetingMap),
                    RewardedInterstitialRootListener(
                        count,
                        isTriggered,
                        rewardedInterstitialAdListener,
                        context,
                        bidFloor,
                        this,
                        cacheTime,
                        placementId,
                        paidEventListener
                    )
                )

                for (ssUnit in ssUnits) {
                    val adFormat = ssUnit.key
                    val adUnitId = ssUnit.value
                    // An AdFormat.I entry loads an interstitial through
                    // RewardedInterstitialFallbackListener. showRewardedInterstitialAd has a
                    // branch for it.
                    if (adFormat is AdFormat.I) {
                        if (adUnitId.isNotEmpty()) {
                            AdManagerInterstitialAd.load(
                                context, adUnitId,
                                getAdManagerAdRequest(bidFloor, customTargetingMap),
                                RewardedInterstitialFallbackListener(
                                    count,
                                    isTriggered,
                                    rewardedInterstitialAdListener,
                                    context,
                                    bidFloor,
                                    this,
                                    cacheTime,
                                    placementId,
                                    paidEventListener
                                )
                            )
                        } else {
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in rewarded interstitial",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // An empty interstitial id consumes its count, and may report the
                            // internal error if it is the last pending count with no success.
                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                rewardedInterstitialAdListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        }
                    } else if (adFormat is AdFormat.FSN) {
                        if (adUnitId.isNotEmpty()) {
                            TaskRunner.runBackgroundTask {
                                val nativeAdLoader =
                                    AdLoader.Builder(context, adUnitId).forNativeAd {
                                        it.responseInfo?.let { info ->
                                            ResponseInfoLogger.log(
                                                info, info.toString(), AdController, context
                                            )
                                        }
                                        // A native result is stored as AdFormat.RI with an empty
                                        // uuid.
                                        AdController.register(
                                            context.applicationContext,
                                            getName(),
                                            AdFormat.RI,
                                            convertToCrackleNativeAd(it, context),
                                            if (cacheTime > 0) cacheTime else 55,
                                            placementId,
                                            CrackleAd(bidFloor, 0, 0),
                                            ""
                                        )
                                        it.setOnPaidEventListener(object : OnPaidEventListener {
                                            override fun onPaidEvent(adValue: AdValue) {
                                                PaidEventReporter.report(
                                                    adValue.valueMicros,
                                                    1000000,
                                                    paidEventListener
                                                )
                                            }
                                        })
                                        // First success among all loads of this call wins
                                        // onAdLoaded.
                                        if (isTriggered.compareAndSet(false, true)) {
                                            rewardedInterstitialAdListener.onAdLoaded(bidFloor)
                                        }
                                    }.withAdListener(
                                        object :
                                            AdListener() {
                                            override fun onAdFailedToLoad(error: LoadAdError) {
                                                // The last failing load, with no success before it,
                                                // reports no-fill with this error's code.
                                                if (count.decrementAndGet() == 0 && !isTriggered.get()
                                                ) {
                                                    val errorMessage = StringBuilder()
                                                    errorMessage.append("error= ").append(error.code)
                                                        .append(": ").append(error.message)
                                                    error.responseInfo?.toString()?.let { info ->
                                                        ResponseInfoLogger.log(
                                                            info,
                                                            errorMessage,
                                                            AdController,
                                                            context
                                                        )
                                                    }
                                                    rewardedInterstitialAdListener.onAdFailedToLoad(
                                                        AdsError(getNoFillErrorCode(error.code))
                                                    )
                                                }
                                                // initFinished runs on every native failure here.
                                                initFinished()
                                            }

                                            override fun onAdOpened() {
                                                rewardedInterstitialAdListener.onAdOpened()
                                            }

                                            override fun onAdClosed() {
                                                rewardedInterstitialAdListener.onAdClose()
                                            }

                                            override fun onAdClicked() {
                                                rewardedInterstitialAdListener.onAdClick()
                                            }

                                            override fun onAdImpression() {
                                                rewardedInterstitialAdListener.onAdImpression()
                                            }
                                        }).withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                nativeAdLoader.loadAd(
                                    getAdManagerAdRequest(bidFloor, customTargetingMap)
                                )
                            }
                        } else {
                            // An empty FSN id is logged and consumed like the other empty ids.
                            AdController.logError(
                                "ad unit Id empty = $adUnitId for format = $adFormat in rewarded interstitial",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                                rewardedInterstitialAdListener.onAdFailedToLoad(
                                    getInternalErrorMsg()
                                )
                            }
                        }
                    } else {
                        // Unlike loadRewardedAd, AdFormat.RI entries have no branch here and are
                        // logged as unsupported along with any other format.
                        AdController.logError(
                            "unsupported ad format to call in rewarded interstitial, " +
                                    " ad unit Id = $adUnitId ad format = $adFormat",
                            "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                        )
                        if (count.decrementAndGet() == 0 && !isTriggered.get()) {
                            rewardedInterstitialAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
            }.onFailure {
                val error = it.stackTraceToString()
                AdController.logError(
                    error,
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Setup exceptions are logged and reported as the internal error.
                rewardedInterstitialAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Copies the NativeAd's assets into a CrackleNativeAd that keeps the original in its ad field,
     * which is what showNativeAd and destroyNativeAd unwrap later.
     */
    private fun convertToCrackleNativeAd(nativeAd: NativeAd, context: Context): CrackleNativeAd {
        // A fresh MediaView is bound to the ad's media content for each conversion. showNativeAd
        // builds its own MediaView, so this one goes only into the wrapper's mediaContentView.
        val mediaView = MediaView(context)
        mediaView.mediaContent = nativeAd.mediaContent


        // Only the first image is exposed. With no images both image fields are null, and isVideo
        // is null when the ad has no media content.
        return CrackleNativeAd(
            ad = nativeAd,
            adapterName = getName(),
            title = nativeAd.headline,
            body = nativeAd.body,
            callToAction = nativeAd.callToAction,
            starRating = nativeAd.starRating,
            store = nativeAd.store,
            advertiser = nativeAd.advertiser,
            icon = nativeAd.icon?.uri,
            iconDrawable = nativeAd.icon?.drawable,
            image = if (nativeAd.images.size > 0) nativeAd.images[0]?.uri else null,
            imageDrawable = if (nativeAd.images.size > 0) nativeAd.images[0]?.drawable else null,
            mediaContentView = mediaView,
            isVideo = nativeAd.mediaContent?.hasVideoContent()
        )
    }

    /**
     * Shows either an AdManagerInterstitialAd directly or a CrackleNativeAd stored by the FSN
     * path, rendered through the full-screen template and passed to AdController.show. Any other
     * object, or an exception, ends in onAdFailedToShow with the internal error.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        interstitialAdListener: CrackleAdListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    ) {
        kotlin.runCatching {
            // The non-local returns below skip the onAdFailedToShow call at the end, so that call
            // is reached only for unrecognised ad objects or exceptions.
            if (ad is AdManagerInterstitialAd) {
                // runOnUiThread runs the block at once on the UI thread and posts it otherwise. In
                // both cases the method returns right after, and the callback is set before show.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        InterstitialFullScreenCallback(
                            interstitialAdListener,
                            this,
                            dismissed
                        )
                    ad.show(activity)
                }
                return
            } else {
                // A CrackleNativeAd here comes from the FSN native load in loadInterstitialAd.
                if (ad is CrackleNativeAd) {
                    val binder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    // The full-screen template is inflated with the application context rather
                    // than the activity, and a rendering failure yields an empty FrameLayout that
                    // is still shown.
                    var nativeAdView =
                        showNativeAd(activity.applicationContext, ad, binder)
                    // The rendered view, listener, cacheTime and original wrapper go to
                    // AdController.show.
                    AdController.show(
                        activity, getName(), nativeAdView, interstitialAdListener,
                        cacheTime, ad
                    )
                    return
                } else {
                    AdController.logError(
                        "adInterstitial=${ad}",
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }
        }.onFailure {
            val error = it.stackTraceToString()
            AdController.logError(
                error,
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Reached only when the ad type was not recognised or an exception was caught.
        interstitialAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Same structure as showInterstitialAd: an AppOpenAd is shown directly with
     * AppOpenFullScreenCallback, and a CrackleNativeAd from the FSN path is rendered and passed to
     * AdController.show.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        appOpenAdListener: CrackleAdListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    ) {
        kotlin.runCatching {
            // The full-screen callback is set before show so that no event of this display is
            // missed.
            if (ad is AppOpenAd) {
                activity.runOnUiThread {
                    ad.setFullScreenContentCallback(
                        AppOpenFullScreenCallback(
                            appOpenAdListener,
                            this,
                            dismissed
                        )
                    )
                    ad.show(activity)
                }
                return
            } else {
                // Native app-open results come from the FSN branch of loadAppOpenAd and use the
                // same full-screen template as the other formats.
                if (ad is CrackleNativeAd) {
                    val binder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    var nativeAdView =
                        showNativeAd(activity.applicationContext, ad, binder)
                    AdController.show(
                        activity, getName(), nativeAdView, appOpenAdListener,
                        cacheTime, ad
                    )
                    return
                } else {
                    AdController.logError(
                        "adAppOpen=${ad}",
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }
        }.onFailure {
            val error = it.stackTraceToString()
            AdController.logError(
                error,
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Reached for unrecognised ad objects or caught exceptions.
        appOpenAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Dispatches on the stored object's type in this order: RewardedAd, then
     * AdManagerInterstitialAd from the AdFormat.I alternative, then CrackleNativeAd from FSN, then
     * RewardedInterstitialAd from the AdFormat.RI alternative. Each of them matches one of the
     * load paths in loadRewardedAd.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        rewardedAdListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    ) {
        kotlin.runCatching {
            if (ad is RewardedAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedShowCallback(rewardedAdListener, this, dismissed)
                    // The SDK's reward item amount and type are passed on as a CrackleReward when
                    // the user earns the reward.
                    ad.show(activity) {
                        userRewardListener.onUserRewarded(
                            CrackleReward(it.amount, it.type)
                        )
                    }
                }
                return
            } else if (ad is AdManagerInterstitialAd) {
                // The interstitial show call takes no reward callback, so userRewardListener is
                // handed to RewardedFallbackShowCallback instead.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedFallbackShowCallback(
                            rewardedAdListener, userRewardListener, this,
                            dismissed
                        )
                    ad.show(activity)
                }
                return
            } else {
                // A native result is shown through AdController.show with userRewardListener as
                // well, so the reward decision for native ads lies with AdController.
                if (ad is CrackleNativeAd) {
                    val binder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    var nativeAdView =
                        showNativeAd(activity.applicationContext, ad, binder)
                    AdController.show(
                        activity, getName(), nativeAdView, rewardedAdListener,
                        cacheTime, ad, userRewardListener
                    )
                    return
                } else if (ad is RewardedInterstitialAd) {
                    // A RewardedInterstitialAd from the AdFormat.RI alternative gets its own
                    // callback class and passes its reward item on as a CrackleReward.
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            RewardedInterstitialShowCallback(
                                rewardedAdListener, this,
                                dismissed
                            )
                        ad.show(activity) {
                            userRewardListener.onUserRewarded(
                                CrackleReward(it.amount, it.type)
                            )
                        }
                    }
                    return
                } else {
                    AdController.logError(
                        "adRewarded=${ad}",
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }
        }.onFailure {
            val error = it.stackTraceToString()
            AdController.logError(
                error,
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Reached only for unrecognised ad objects or caught exceptions.
        rewardedAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Handles the three objects loadRewardedInterstitialAd can store: RewardedInterstitialAd,
     * AdManagerInterstitialAd from the AdFormat.I alternative, and CrackleNativeAd from FSN.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        rewardedInterstitialAdListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        dismissed: () -> Unit,
        paidEventListener: (Double) -> Unit,
        cacheTime: Int
    ) {
        kotlin.runCatching {
            if (ad is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedInterstitialRootShowCallback(
                            rewardedInterstitialAdListener,
                            this,
                            dismissed
                        )
                    // The reward item is forwarded as a CrackleReward from the show call's reward
                    // callback.
                    ad.show(activity) {
                        userRewardListener.onUserRewarded(
                            CrackleReward(it.amount, it.type)
                        )
                    }
                }
                return
            } else if (ad is AdManagerInterstitialAd) {
                // For the interstitial alternative, userRewardListener goes to
                // RewardedInterstitialFallbackShowCallback, since the interstitial show call has
                // no reward parameter.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedInterstitialFallbackShowCallback(
                            rewardedInterstitialAdListener, userRewardListener, this,
                            dismissed
                        )
                    ad.show(activity)
                }
                return
            } else {
                // A native result is rendered with the full-screen template and handed to
                // AdController.show together with userRewardListener.
                if (ad is CrackleNativeAd) {
                    val binder =
                        CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                    var nativeAdView =
                        showNativeAd(activity.applicationContext, ad, binder)
                    AdController.show(
                        activity, getName(), nativeAdView, rewardedInterstitialAdListener,
                        cacheTime, ad, userRewardListener
                    )
                    return
                } else {
                    AdController.logError(
                        "adRewardedInterstitial=${ad}",
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }
        }.onFailure {
            val error = it.stackTraceToString()
            AdController.logError(
                error,
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Reached only for unrecognised ad objects or caught exceptions.
        rewardedInterstitialAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Empty body, in line with isBidSupported returning false: bidListener is never called.
     */
    override fun getBid(
        context: Context, adUnitId: String, adFormat: AdFormat, bidFloor: Double,
        params: Map<AdFormat, String>, isDynamicAllocationEnable: Boolean,
        placementId: String, bidListener: BidListener
    ) {
    }
}
