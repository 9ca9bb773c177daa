/*
 * Adapts one ad source to the SSP contract driven by AdController. Each load method takes a
 * payload list, branches on the type code at index 3, and builds one of several ad objects: an
 * image view, a WebView, an RTB ad, an external MREC video or a BannerAdLoader view. On success it
 * registers that object with AdController, reports bidFloor / 1000 as revenue and calls
 * onAdLoaded. Banner payloads carry impression pings, click pings and a click URL at indices 0 to
 * 2, and HTML ads are accepted only once checkWebViewContent finds every tracker source from index
 * 5 in the rendered DOM. Full-screen ads are registered as a pair of the ad object and its type
 * code, which is the shape showFullScreenAd branches on. init must run before any video MREC load,
 * because it fills the companion's shared mrecSSPInterface.
 */
package tech.jalvalor.s13

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.safedk.android.utils.Logger

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.TaskRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdLoadListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbREwardedAdLoadListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Adapter for SSP 13: serves image, HTML, RTB and MREC video ads.
 */
class ZZS13 : SSP {

    /**
     * Polls the WebView's DOM until every tracker source listed in data[5] appears in it. If they
     * all appear, it hands off to onAdSucceeded. If they are still missing after the ninth check,
     * it destroys the WebView and reports no fill to whichever listener is non-null. retryAttempt
     * counts checks from 1, and callers leave it at the default.
     */
    private fun checkWebViewContent(
        context: Context,
        webView: WebView,
        adFormat: AdFormat,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleAdListener: CrackleAdListener?,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        data: List<*>,
        ttl: Int,
        tag: String,
        retryAttempt: Int = 1
    ) {
        // The try only guards the scheduling of the script call; the result callback runs later,
        // when the WebView delivers it.
        try {
            // evaluateJavascript returns the result as a JSON-encoded string literal, so angle
            // brackets, slashes and quotes arrive escaped. The replacements undo those escapes so
            // the DOM can be matched as plain markup. A null result becomes an empty string, which
            // contains no non-empty source.
            webView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();") { html ->
                val escapedHtml = (html ?: "")
                    .replace("\\u003C", "<")
                    .replace("\\u003E", ">")
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")

                // data[5] holds the expected sources joined by "~~~". The same unescaping is
                // applied so both sides of the comparison are in the same form. For example,
                // "a.js~~~b.js" becomes ["a.js", "b.js"]. The cast throws if data[5] is not a
                // String.
                val fireTrackerSrc = (data[5] as String)
                    .replace("\\u003C", "<")
                    .replace("\\u003E", ">")
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .split("~~~")


                // This is a plain substring test: one missing source makes valid false, and order
                // does not matter.
                val valid = fireTrackerSrc.all { src ->
                    escapedHtml.contains(src)
                }

                // Trace: the checks for attempts 1 through 8 that fail each schedule another check
                // 500 ms later, and a failing attempt 9 falls into the no-fill branch. Counting
                // the caller's initial 500 ms delay, the ad gets roughly 4.5 s to render its
                // trackers.
                if (!valid && retryAttempt <= 8) {
                    // Retry after 500 ms
                    TaskRunner.runOnMainThreadWithDelayed(
                        {
                            // The recursion passes every argument unchanged except the attempt
                            // counter, so the same listeners and payload are checked again.
                            checkWebViewContent(
                                context,
                                webView,
                                adFormat,
                                adUnitId,
                                crackleAdViewAdListener,
                                crackleAdListener,
                                onLoaded,
                                onRevenue,
                                bidFloor,
                                data,
                                ttl,
                                tag,
                                retryAttempt + 1
                            )
                        },
                        500L
                    )
                } else if (!valid) {
                    // Nothing has registered the WebView at this point, so it is destroyed here
                    // before failure is reported.
                    webView.destroy()
                    // Only one of the two listeners is non-null on the paths that reach this
                    // method, so each failure is reported once.
                    crackleAdViewAdListener?.onAdFailedToLoad(AdsError.noFill)
                    crackleAdListener?.onAdFailedToLoad(AdsError.noFill)
                } else {
                    // On success the WebView itself becomes the ad view, wrapped for banners or
                    // registered directly for full-screen formats.
                    onAdSucceeded(
                        context,
                        webView,
                        adFormat,
                        crackleAdViewAdListener,
                        crackleAdListener,
                        onLoaded,
                        onRevenue,
                        bidFloor,
                        data,
                        ttl,
                        tag
                    )
                }
            }
        } catch (e: Throwable) {
            // The second argument tags the log entry with the SSP id and the versions reported by
            // this adapter.
            AdController.logError(
                e.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * Creates and configures the WebView that renders HTML ads. The click client receives both
     * listeners: a banner load passes only the view listener and a full-screen load passes only
     * the ad listener, which selects the click route inside ClickWebViewClient. If a setting
     * throws, the error is logged and the partly configured WebView is still returned.
     */
    private fun initializeWebView(
        context: Context,
        data: List<*>,
        crackleAdViewAdListener: CrackleAdViewAdListener? = null,
        crackleAdListener: CrackleAdListener? = null
    ): WebView {
        val webView = WebView(context)

        try {
            val webSettings = webView.settings
            // JavaScript is required both by the ad markup and by the evaluateJavascript DOM check
            // that later validates the load.
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            // LOAD_NO_CACHE makes each ad load fetch its resources again instead of reusing
            // earlier responses.
            webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
            webSettings.allowContentAccess = false
            webSettings.setSupportZoom(false)
            webSettings.builtInZoomControls = false
            webSettings.displayZoomControls = false

            // Scrolling, scrollbars and overscroll are all disabled so the WebView behaves as a
            // fixed-size creative inside its container.
            webView.isScrollContainer = false
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Navigations triggered by the ad are routed through this client, which turns them
            // into click reporting and external browser launches.
            webView.webViewClient = ClickWebViewClient(
                crackleAdViewAdListener,
                data,
                context,
                crackleAdListener,
                this
            )
            webView.webChromeClient = WebChromeClient()

        } catch (e: Throwable) {
            AdController.logError(
                e.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }

        return webView
    }

    /**
     * Wraps ad markup in a minimal HTML document whose html and body have no margin or padding, so
     * the creative sits flush in its container. The parameter carries markup rather than an id:
     * both loaders pass their adUnitId string here. The markup is inserted after head, and
     * trimIndent strips the template's common indentation.
     */
    private fun scriptToHtml(adUnitId: String): String {
        return """
            <!DOCTYPE html>
            <html>
                <head>
                    <style>
                        html, body {
                            margin: 0;
                            padding: 0;
                        }
                    </style>
                </head>
              $adUnitId
            </html>
        """.trimIndent()
    }

    /**
     * Finishes a successful load for a view-based ad by branching on the format family.
     * Banner-family formats are wrapped in a fixed-size centered FrameLayout, watched for first
     * visibility and registered with a default TTL of 55. The formats I, R, RI and AO register the
     * bare view plus data[3], with a default TTL of 230. Any other format reports no fill. Any
     * throw, such as adding a view that already has a parent, is logged and no listener is called.
     */
    private fun onAdSucceeded(
        context: Context,
        view: View,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleAdListener: CrackleAdListener?,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        data: List<*>,
        ttl: Int,
        tag: String
    ) {
        try {
            when (adFormat) {
                is AdFormat.B,
                is AdFormat.U,
                is AdFormat.AB,
                is AdFormat.AU,
                is AdFormat.CB,
                is AdFormat.CU,
                is AdFormat.LB,
                is AdFormat.LU,
                is AdFormat.RB,
                is AdFormat.RU,
                is AdFormat.LeB,
                is AdFormat.LeU -> {
                    // Sizes come from getBannerSize in dp and are converted to pixels. For RB, 300
                    // by 250 dp at density 2.0 gives a 600 by 500 px container.
                    val bannerSize = getBannerSize(adFormat)
                    val containerLayout = FrameLayout(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, bannerSize.first.toFloat()),
                            dpToPx(context, bannerSize.second.toFloat()),
                            Gravity.CENTER
                        )
                        removeAllViews()
                        addView(view)
                    }

                    // Impression pings, onLoaded and the click handler are all deferred until this
                    // listener sees the view actually on screen.
                    val preDrawListener = BannerPreDrawListener(
                        view,
                        containerLayout,
                        onLoaded,
                        data,
                        this,
                        crackleAdViewAdListener,
                        context
                    )
                    // The listener is added to the container's observer, and BannerPreDrawListener
                    // removes it from that same observer.
                    containerLayout.viewTreeObserver?.addOnPreDrawListener(preDrawListener)

                    val ad = CrackleAd(
                        bidFloor,
                        bannerSize.first,
                        bannerSize.second
                    )
                    // The container, not the inner view, is the registered object, so
                    // destroyBannerAd later receives a ViewGroup whose first child is the ad view.
                    // A ttl of 0 or less falls back to 55.
                    AdController.register(
                        context.applicationContext,
                        getName(),
                        adFormat,
                        listOf(containerLayout),
                        if (ttl > 0) ttl else 55,
                        tag,
                        ad,
                        ""
                    )

                    // Revenue is reported per single impression from a per-thousand price: a
                    // bidFloor of 2.5 yields 0.0025. Registration happens before onAdLoaded is
                    // called.
                    onRevenue(bidFloor / 1000)
                    crackleAdViewAdListener?.onAdLoaded(bidFloor)
                }

                is AdFormat.I,
                is AdFormat.R,
                is AdFormat.RI,
                is AdFormat.AO -> {
                    val ad = CrackleAd(
                        bidFloor,
                        0,
                        0
                    )
                    // The second list element is the type code from data[3]. showFullScreenAd
                    // reads it at index 1 to decide how to show the ad, and on this path it is "1"
                    // for a WebView.
                    AdController.register(
                        context.applicationContext,
                        getName(),
                        adFormat,
                        listOf(view, data[3]),
                        if (ttl > 0) ttl else 230,
                        tag,
                        ad,
                        ""
                    )

                    onRevenue(bidFloor / 1000)
                    crackleAdListener?.onAdLoaded(bidFloor)
                }

                else -> {
                    crackleAdViewAdListener?.onAdFailedToLoad(AdsError.noFill)
                    crackleAdListener?.onAdFailedToLoad(AdsError.noFill)
                }
            }
        } catch (e: Throwable) {
            AdController.logError(
                e.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * Converts dp to pixels by rounding to the nearest whole pixel. For example, 50 dp at density
     * 2.75 gives 137.5 + 0.5 = 138.0, which truncates to 138.
     */
    internal fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Maps banner formats to width and height in dp. CB, CU and any unlisted format fall to the
     * 320 by 50 default.
     */
    internal fun getBannerSize(adUnitSize: AdFormat): Pair<Int, Int> {
        return when (adUnitSize) {
            is AdFormat.B, is AdFormat.U -> Pair(320, 50)
            is AdFormat.AB, is AdFormat.AU -> Pair(320, 50)
            is AdFormat.LB, is AdFormat.LU -> Pair(320, 100)
            // These two branches match by equality with AdFormat.RB and the others, while the
            // branches above use type checks.
            AdFormat.RB, AdFormat.RU -> Pair(300, 250)
            AdFormat.LeB, AdFormat.LeU -> Pair(728, 90)
            else -> Pair(320, 50)
        }
    }

    /**
     * Watches the banner container until the ad view first has a non-empty visible area on screen.
     * At that point it fires the impression callback and the pings from data[0], then installs the
     * click handler. The click handler is attached only after the view is first seen, so the
     * container has no click listener before then.
     */
    class BannerPreDrawListener(
        private val view: View,
        private val containerLayout: FrameLayout,
        private val onLoaded: () -> Unit,
        private val data: List<*>,
        private val zzs: ZZS13,
        private val crackleAdViewAdListener: CrackleAdViewAdListener?,
        private val context: Context
    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            try {
                val rect = Rect()
                // getGlobalVisibleRect returns false while the view is off screen or not attached.
                // The size checks reject views that are laid out but clipped to zero width or
                // height.
                if (view.getGlobalVisibleRect(rect) && rect.height() > 0 && rect.width() > 0
                ) {
                    // Removing the listener before the pings fire keeps the impression to one per
                    // container, even though onPreDraw runs on every frame.
                    containerLayout.viewTreeObserver?.removeOnPreDrawListener(this)
                    onLoaded.invoke()
                    (data.getOrNull(0)?.toString()?.split("~~~")
                        ?.filter { it.isNotBlank() } ?: emptyList()).forEach { pingToFire ->
                            zzs.firePings(pingToFire)
                        }
                    containerLayout.setOnClickListener {
                        onBannerClick(
                            crackleAdViewAdListener,
                            data,
                            context,
                            zzs,
                            containerLayout
                        )
                    }
                }
            } catch (e: Throwable) {
                AdController.logError(
                    e.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${zzs.getSdkVersion()}&av=1.2.4.0"
                )
            }
            // Returning true lets the current frame draw whether or not the visibility test
            // passed.
            return true
        }

        companion object {
            /**
             * Handles a tap on an image or HTML banner container. It notifies the view listener,
             * fires every non-blank click ping from data[1], then opens data[2] externally if
             * data[2] is not blank. Nothing is opened when data[2] is missing or blank, but the
             * click is still reported and pinged.
             */
            fun onBannerClick(
                crackleAdViewAdListener: CrackleAdViewAdListener?,
                data: List<*>,
                context: Context,
                zzs: ZZS13,
                containerLayout: FrameLayout
            ) {
                crackleAdViewAdListener?.onAdClick()
                val listOfPingToFire = data.getOrNull(1)?.toString()?.split("~~~")
                    ?.filter { it.isNotBlank() } ?: emptyList()
                listOfPingToFire.forEach { pingToFire ->
                    zzs.firePings(pingToFire)
                }
                var clickUrl = data.getOrNull(2)?.toString() ?: ""

                if (clickUrl.isNotBlank()) {
                    val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                        this.data = Uri.parse(clickUrl)
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context
                        // that is not an Activity, such as the one kept by this listener.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivitySafely(browserIntent)
                }
            }
        }

    }

    /**
     * Intercepts navigations started by the ad markup and converts them into clicks. With a banner
     * listener, it fires the click pings and opens data[2], or the requested URL when data[2] is
     * empty, then cancels the in-WebView load. With only a full-screen listener, it reports the
     * click and opens the requested URL. Returning false lets the WebView load the URL itself.
     */
    class ClickWebViewClient(
        private val crackleAdViewAdListener: CrackleAdViewAdListener?,
        private val data: List<*>,
        private val context: Context,
        private val crackleAdListener: CrackleAdListener?,
        private val zzs: ZZS13
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // This is the URL the WebView was about to load. It is used as the fallback target on
            // both routes.
            val url = request?.url.toString()
            crackleAdViewAdListener?.let { crackleAdViewAd ->
                crackleAdViewAd.onAdClick()
                val listOfPingToFire = data.getOrNull(1)?.toString()?.split("~~~")
                    ?.filter { it.isNotBlank() } ?: emptyList()
                listOfPingToFire.forEach { pingToFire ->
                    zzs.firePings(pingToFire)
                }
                var clickUrl = data.getOrNull(2)?.toString() ?: ""
                // Only an empty data[2] is replaced by the navigated URL; a blank but non-empty
                // value is kept and then fails the isNotBlank test.
                if (clickUrl.isEmpty()) {
                    clickUrl = url
                }

                if (clickUrl.isNotBlank()) {
                    val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(clickUrl)
                         addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivitySafely(browserIntent)
                    // Returning true stops the WebView from navigating away from the creative
                    // after the browser has been launched.
                    return true
                }
            }

            // This route is reached when there is no banner listener, or when the banner route
            // found no usable click URL. In the second case onAdClick has already been sent to the
            // view listener.
            crackleAdListener?.let { crackleAd ->
                crackleAd.onAdClick()
            }

            if (url.isNotEmpty()) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                ).apply {
                     addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivitySafely(intent)
                return true
            }

            return false
        }

    }

    /**
     * Loads one banner-family ad from a payload that must be a list of at least six elements. The
     * type code in data[3] is compared as a String and selects the path: "0" is an image fetched
     * from the URL in adUnitId, "1" is HTML markup held in adUnitId, "2" is an RTB MREC fetched
     * from adUnitId, "3" is a video through mrecSSPInterface and "4" is BannerAdLoader. A code of
     * any other value or type, or a shorter payload, fails with internalErrorMsg.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        adListener: CrackleAdViewAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        data: Any,
        ttl: Int,
        tag: String
    ) {
        if (data is List<*> && data.size >= 6) {
            when (data[3]) {
                "0" -> {
                    // image banner
                    TaskRunner.runBackgroundTask {
                        try {
                            val imageView = ImageView(context)
                            val inputStream = URL(adUnitId).openStream()
                            // use closes the stream even if decoding throws. decodeStream returns
                            // null for data it cannot decode, and that case falls through to the
                            // failure call below.
                            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null) {
                                // Only the bitmap assignment is posted to the main thread;
                                // onAdSucceeded continues on the background task.
                                TaskRunner.runOnMainThread {
                                    imageView.setImageBitmap(bitmap)
                                }
                                onAdSucceeded(
                                    context,
                                    imageView,
                                    adFormat,
                                    adListener,
                                    null,
                                    onLoaded,
                                    onRevenue,
                                    bidFloor,
                                    data,
                                    ttl,
                                    tag
                                )
                                // This return skips the failure call, which is reached only after
                                // an exception or a null bitmap.
                                return@runBackgroundTask
                            }
                        } catch (e: Throwable) {
                            AdController.logError(
                                e.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                        adListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }

                "1" -> {
                    // HTML ad in a WebView
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        try {
                            val webView =
                                initializeWebView(
                                    context,
                                    data,
                                    adListener,
                                    null
                                )
                            // data[4] is used as the base URL for relative links in the markup; an
                            // empty or missing value becomes null, so the page gets the WebView's
                            // default base.
                            webView.loadDataWithBaseURL(
                                data.getOrNull(4)?.toString().takeIf { !it.isNullOrEmpty() },
                                scriptToHtml(adUnitId),
                                "text/html",
                                "UTF-8",
                                null
                            )
                            // delay suspends the coroutine without blocking the main thread, and
                            // gives the markup time to render before the first DOM check.
                            delay(500)
                            checkWebViewContent(
                                context,
                                webView,
                                adFormat,
                                adUnitId,
                                adListener,
                                null,
                                onLoaded,
                                onRevenue,
                                bidFloor,
                                data,
                                ttl,
                                tag
                            )
                        } catch (e: Throwable) {
                            AdController.logError(
                                e.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                            adListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }

                "2" -> {
                    // rtb mrec video
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            val response = ApiClient.request(
                                adUnitId,
                                "GET",
                                null,
                                null,
                                null
                            )

                            // A response whose data is not a String throws ClassCastException
                            // here. The catch block turns that into a logged error and a load
                            // failure.
                            val content = response.data as String?

                            if (content != null && content.length > 500) {
                                val crackleRtbMrecVideo =
                                    CrackleRtbMrecVideo(context)
                                // The listener is attached before load so that the success and
                                // failure callbacks reach MrecVideoListener.
                                crackleRtbMrecVideo.setListener(
                                    MrecVideoListener(
                                        adListener,
                                        adFormat,
                                        this@ZZS13,
                                        onLoaded,
                                        bidFloor,
                                        context,
                                        crackleRtbMrecVideo,
                                        ttl,
                                        tag,
                                        onRevenue
                                    )
                                )
                                crackleRtbMrecVideo.load(content, true)
                            } else {
                                adListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        } catch (e: Throwable) {
                            AdController.logError(
                                e.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                            adListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }

                "3" -> {
                    // video
                    TaskRunner.runBackgroundTask {
                        try {
                            if (listOf(
                                    AdFormat.RB,
                                    AdFormat.RU
                                ).any { it == adFormat } && mrecSSPInterface != null
                            ) {
                                mrecSSPInterface?.loadVideo(
                                    context, adUnitId, adFormat,
                                    MrecVideoCallback(
                                        bidFloor,
                                        context,
                                        this,
                                        adFormat,
                                        ttl,
                                        tag,
                                        onRevenue,
                                        adListener,
                                        onLoaded
                                    )
                                )
                                return@runBackgroundTask
                            }
                        } catch (e: Throwable) {
                            AdController.logError(
                                e.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                        adListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }

                "4" -> {
                    // Both adUnitId and data[1] are required. data[0] and data[1] are passed as
                    // their string forms, so a null data[0] arrives as the text "null".
                    if (adUnitId.isNotEmpty() && data[1] != null) {
                        // The loader is built and started on the main thread, and its exceptions
                        // are caught inside that task.
                        TaskRunner.runOnMainThread {
                            try {
                                BannerAdLoader(
                                    context
                                ).load(
                                    adUnitId,
                                    BannerLoadCallback(
                                        this,
                                        adFormat,
                                        bidFloor,
                                        context,
                                        ttl,
                                        tag,
                                        onRevenue,
                                        adListener,
                                        onLoaded
                                    ),
                                    "${data[0]}",
                                    "${data[1]}"
                                )
                            } catch (e: Throwable) {
                                AdController.logError(
                                    e.stackTraceToString(),
                                    "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                )
                                adListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    } else {
                        // The log entry includes the ad unit id and the whole payload, which makes
                        // the rejected input visible.
                        AdController.logError(
                            "banner ad unit Id = $adUnitId, d = $data",
                            "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                        adListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }

                else -> {
                    adListener.onAdFailedToLoad(internalErrorMsg)
                }
            }
        } else {
            adListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Loads an ad for one of the formats I, R, RI or AO from a payload list of at least six
     * elements. Only type codes "1" (HTML in a WebView) and "2" (RTB) are accepted. The format
     * argument comes from the public load method that called it, and it decides both the RTB ad
     * class and the format passed to AdController.
     */
    private fun loadFullScreenAd(
        context: Context,
        adUnitId: String,
        adListener: CrackleAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        data: Any,
        ttl: Int,
        tag: String,
        adFormat: AdFormat
    ) {
        if (data is List<*> && data.size >= 6) {
            when (data[3]) {
                "1" -> {
                    // HTML ad in a WebView
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        try {
                            // Passing only the full-screen listener makes ClickWebViewClient take
                            // its second route, which reports onAdClick and opens the navigated
                            // URL.
                            val webView =
                                initializeWebView(
                                    context,
                                    data,
                                    null,
                                    adListener
                                )
                            webView.loadDataWithBaseURL(
                                data.getOrNull(4)?.toString().takeIf { !it.isNullOrEmpty() },
                                scriptToHtml(adUnitId),
                                "text/html",
                                "UTF-8",
                                null
                            )
                            delay(500)
                            checkWebViewContent(
                                context,
                                webView,
                                adFormat,
                                adUnitId,
                                null,
                                adListener,
                                onLoaded,
                                onRevenue,
                                bidFloor,
                                data,
                                ttl,
                                tag
                            )
                        } catch (e: Throwable) {
                            AdController.logError(
                                e.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                            adListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }

                "2" -> {
                    // rtb interstitial/rewarded video
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            val response = ApiClient.request(
                                adUnitId,
                                "GET",
                                null,
                                null,
                                null
                            )

                            val content = response.data as String?

                            if (content != null && content.length > 500) {
                                when (adFormat) {
                                    is AdFormat.I,
                                    is AdFormat.AO
                                        -> {
                                        val crackleRtbInterstitialAd =
                                            CrackleRtbInterstitialAd()
                                        // The load listener receives the payload so it can
                                        // register the ad together with data[3], which is the code
                                        // "2" that showFullScreenAd branches on.
                                        crackleRtbInterstitialAd.setListener(
                                            RtbInterstitialLoadListener(
                                                adListener,
                                                bidFloor,
                                                context,
                                                this@ZZS13,
                                                adFormat,
                                                crackleRtbInterstitialAd,
                                                data,
                                                ttl,
                                                tag,
                                                onRevenue
                                            )
                                        )
                                        // load is called after setListener, so the result
                                        // callbacks reach RtbInterstitialLoadListener.
                                        crackleRtbInterstitialAd.load(context, content)
                                    }

                                    is AdFormat.R,
                                    is AdFormat.RI -> {
                                        val crackleRtbRewardedAd =
                                            CrackleRtbRewardedAd()
                                        crackleRtbRewardedAd.setListener(
                                            RtbRewardedLoadListener(
                                                adListener,
                                                bidFloor,
                                                context,
                                                this@ZZS13,
                                                adFormat,
                                                crackleRtbRewardedAd,
                                                data,
                                                ttl,
                                                tag,
                                                onRevenue
                                            )
                                        )
                                        crackleRtbRewardedAd.load(context, content)
                                    }

                                    else -> {
                                        adListener.onAdFailedToLoad(internalErrorMsg)
                                    }
                                }
                            } else {
                                adListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        } catch (e: Throwable) {
                            AdController.logError(
                                e.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                            adListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }

                else -> {
                    adListener.onAdFailedToLoad(internalErrorMsg)
                }
            }
        } else {
            adListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Shows a full-screen ad registered as a list of the ad object followed by its type code. Code
     * "1" expects a WebView and hands it to AdController.show. Code "2" expects an RTB
     * interstitial or rewarded ad and shows it through its own show method. Every shape mismatch,
     * unknown code or throw ends in onAdFailedToShow.
     */
    private fun showFullScreenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener?,
        onImpression: () -> Unit,
        ttl: Int
    ) {
        if (ad is List<*> && ad.size >= 2) {
            try {
                when (ad[1]) {
                    "1" -> {
                        // The type check guards the cast below; a WebView is a ViewGroup, so it
                        // can be passed as the container AdController.show expects.
                        if (ad[0] is WebView) {
                            AdController.show(
                                activity,
                                getName(),
                                ad[0] as ViewGroup,
                                crackleAdListener,
                                ttl,
                                ad[0]!!,
                                crackleUserRewardListener
                            )
                        } else {
                            crackleAdListener.onAdFailedToShow(internalErrorMsg)
                        }
                    }

                    "2" -> {
                        if (ad[0] is CrackleRtbInterstitialAd) {
                            val inter = ad[0] as CrackleRtbInterstitialAd
                            // The show-time listener replaces the load-time listener set during
                            // loading, so display, click, close and impression callbacks go to
                            // RtbInterstitialListener from now on.
                            inter.setListener(
                                RtbInterstitialListener(
                                    crackleAdListener,
                                    this,
                                    onImpression
                                )
                            )
                            // isReady is checked after the listener is set. If it is false, the
                            // failure is reported directly, because the RTB ad will not call its
                            // own display-failure callback in this branch.
                            if (inter.isReady) {
                                inter.show(activity)
                            } else {
                                crackleAdListener.onAdFailedToShow(internalErrorMsg)
                            }
                        } else if (ad[0] is CrackleRtbRewardedAd) {
                            val rewarded = ad[0] as CrackleRtbRewardedAd
                            rewarded.setListener(
                                RtbRewardedListener(
                                    crackleAdListener,
                                    this,
                                    onImpression,
                                    crackleUserRewardListener
                                )
                            )
                            if (rewarded.isReady) {
                                rewarded.show(activity)
                            } else {
                                crackleAdListener.onAdFailedToShow(internalErrorMsg)
                            }
                        } else {
                            crackleAdListener.onAdFailedToShow(internalErrorMsg)
                        }
                    }

                    else -> {
                        crackleAdListener.onAdFailedToShow(internalErrorMsg)
                    }
                }
            } catch (e: Throwable) {
                AdController.logError(
                    e.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(internalErrorMsg)
            }
        } else {
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Builds a fresh AdsError with code -1 on each access rather than sharing one instance.
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(
            -1,
            "Internal Error"
        )

    /**
     * Launches each ping on Dispatchers.IO in the process-wide scope, so the caller on the main
     * thread returns at once. The URL is handed to PingFireTask.
     */
    internal fun firePings(
        pingToFire: String
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            PingFireTask(pingToFire)
        }
    }

    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return false
    }

    override fun destroyAppOpenAd(ad: Any) {
        // No implementation
    }

    override fun destroyInterstitialAd(ad: Any) {
        // No implementation
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        // No implementation
    }

    override fun destroyRewardedAd(ad: Any) {
        // No implementation
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        // No implementation
    }

    /**
     * This value matches the av parameter hard-coded in every log tag in this class.
     */
    override fun getAdapterVersion(): String {
        return "1.2.4.0"
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        bidFloor: Double,
        adUnitIds: Map<AdFormat, String>,
        isPlacementLevel: Boolean,
        tag: String,
        bidListener: BidListener
    ) {
        // No implementation
    }

    /**
     * The name "13" is what AdController receives as the SSP name when registering and showing
     * ads.
     */
    override fun getName(): String {
        return "13"
    }

    override fun getSdkVersion(): String {
        return "0.0.0"
    }

    /**
     * Looks up the class tech.jalvalor.s8.ZZS8 by reflection and tries its static getInstance
     * first, then a no-argument constructor. If the result implements VideoMrecSSPInterface, it is
     * stored as mrecSSPInterface, and that object's init becomes responsible for calling
     * initialisationComplete. In every other case, including a missing class or reflective
     * failure, initialisationComplete is called directly here.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        initialisationComplete: () -> Unit
    ) {
        try {
            val loadClass = Class.forName("tech.jalvalor.s8.ZZS8")
            val obj = try {
                // invoke(null) succeeds only if getInstance is static. Otherwise it throws, and
                // the no-argument constructor is used instead.
                loadClass.getMethod("getInstance").invoke(null)
            } catch (_: Throwable) {
                loadClass.getDeclaredConstructor().newInstance()
            }
            if (obj is VideoMrecSSPInterface) {
                mrecSSPInterface = obj
                obj.init(context, initialisationComplete)
                // This return keeps the direct initialisationComplete call below from running in
                // addition to the one passed to obj.init.
                return
            }
        } catch (_: Throwable) {
            // Ignore
        }
        initialisationComplete()
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return false
    }

    override fun isAdAttributionEnabled(): Boolean {
        return true
    }

    override fun isAppOpenSupported(): Boolean {
        return true
    }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isBidSupported(): Boolean {
        return false
    }

    override fun isCachingSupported(): Boolean {
        return false
    }

    override fun isCompatibleWithPublisher(): Boolean {
        return true
    }

    override fun isInitRequired(): Boolean {
        return true
    }

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return false
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        adUnitIds: Map<AdFormat, String>,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        tag: String
    ) {
        // App-open loads share the full-screen path and are tagged with AdFormat.AO.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            onLoaded,
            onRevenue,
            bidFloor,
            ad,
            ttl,
            tag,
            AdFormat.AO
        )
    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        adUnitIds: Map<AdFormat, String>,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        isSingleAdFormat: Boolean,
        tag: String,
        unused: String
    ) {
        // A single-format request is always loaded as AdFormat.B(). Otherwise the first requested
        // format is used, so adFormat must not be empty in that case.
        if (isSingleAdFormat) {
            loadBannerAd(
                context,
                adUnitId,
                AdFormat.B(),
                crackleAdViewAdListener,
                onLoaded,
                onRevenue,
                bidFloor,
                ad,
                ttl,
                tag
            )
        } else {
            loadBannerAd(
                context,
                adUnitId,
                adFormat[0],
                crackleAdViewAdListener,
                onLoaded,
                onRevenue,
                bidFloor,
                ad,
                ttl,
                tag
            )
        }
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        adUnitIds: Map<AdFormat, String>,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        tag: String
    ) {
        // Interstitial loads are tagged with AdFormat.I, which makes the RTB path build a
        // CrackleRtbInterstitialAd.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            onLoaded,
            onRevenue,
            bidFloor,
            ad,
            ttl,
            tag,
            AdFormat.I
        )
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        tag: String,
        nativeAdDataLocation: String
    ) {
        // No implementation
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        adUnitIds: Map<AdFormat, String>,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        tag: String
    ) {
        // Rewarded loads are tagged with AdFormat.R, which makes the RTB path build a
        // CrackleRtbRewardedAd.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            onLoaded,
            onRevenue,
            bidFloor,
            ad,
            ttl,
            tag,
            AdFormat.R
        )
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        adUnitIds: Map<AdFormat, String>,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        tag: String
    ) {
        // Rewarded interstitial loads are tagged with AdFormat.RI, which also builds a
        // CrackleRtbRewardedAd on the RTB path.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            onLoaded,
            onRevenue,
            bidFloor,
            ad,
            ttl,
            tag,
            AdFormat.RI
        )
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoaded: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        ad: Any,
        adUnitIds: Map<AdFormat, String>,
        pubTTL: Long,
        extras: Bundle,
        ttl: Int,
        isSingleAdFormat: Boolean,
        tag: String,
        unused1: String,
        unused2: String
    ) {
        // This mirrors loadBannerAd but uses AdFormat.U() for single-format requests. Both U and B
        // map to 320 by 50 in getBannerSize.
        if (isSingleAdFormat) {
            loadBannerAd(
                context,
                adUnitId,
                AdFormat.U(),
                crackleAdViewAdListener,
                onLoaded,
                onRevenue,
                bidFloor,
                ad,
                ttl,
                tag
            )
        } else {
            loadBannerAd(
                context,
                adUnitId,
                adFormat[0],
                crackleAdViewAdListener,
                onLoaded,
                onRevenue,
                bidFloor,
                ad,
                ttl,
                tag
            )
        }
    }

    override fun registerWebView(webView: WebView) {
        // No implementation
    }

    override fun setAppVolume(context: Context, volume: Double) {
        // No implementation
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        ttl: Int
    ) {
        // App-open and interstitial shows pass no reward listener, so RtbRewardedListener would
        // never forward a reward for them.
        showFullScreenAd(activity, ad, crackleAdListener, null, onImpression, ttl)
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        ttl: Int
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, null, onImpression, ttl)
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        // Native ads are not supported, and this returns an empty container.
        return FrameLayout(context)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        ttl: Int
    ) {
        showFullScreenAd(
            activity,
            ad,
            crackleAdListener,
            crackleUserRewardListener,
            onImpression,
            ttl
        )
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        ttl: Int
    ) {
        showFullScreenAd(
            activity,
            ad,
            crackleAdListener,
            crackleUserRewardListener,
            onImpression,
            ttl
        )
    }

    /**
     * Releases a banner on the main thread. The object is first offered to mrecSSPInterface,
     * whatever its type. It is then destroyed directly if it is a CrackleRtbMrecVideo. If it is a
     * container, only a WebView at child index 0 is destroyed, which is where onAdSucceeded places
     * its view, and then all children are removed.
     */
    override fun destroyBannerAd(ad: Any) {
        TaskRunner.runOnMainThread {
            try {
                mrecSSPInterface?.destroyVideo(ad)

                if (ad is CrackleRtbMrecVideo) {
                    ad.destroy()
                } else if (ad is ViewGroup) {
                    // An image view at index 0 is not destroyed; it is only detached by
                    // removeAllViews.
                    ad.getChildAt(0)?.let { view ->
                        if (view is WebView) {
                            view.destroy()
                        }
                    }
                    ad.removeAllViews()
                }
            } catch (e: Throwable) {
                AdController.logError(
                    e.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Bridges the RTB MREC video callbacks to the banner view listener. A successful load
     * registers the video object itself at 300 by 250 with a default TTL of 230, reports revenue
     * and calls onAdLoaded. The impression callback drives onLoaded. Display failures are only
     * logged, and the quartile and viewability events are ignored.
     */
    class MrecVideoListener(
        private val crackleAdViewAdListener: CrackleAdViewAdListener,
        private val adFormat: AdFormat,
        private val zzs: ZZS13,
        private val onLoaded: () -> Unit,
        private val bidFloor: Double,
        private val context: Context,
        private val crackleRtbMrecVideo: CrackleRtbMrecVideo,
        private val ttl: Int,
        private val tag: String,
        private val onRevenue: (Double) -> Unit
    ) : CrackleRtbMrecListener {

        override fun onAdClicked() {
            crackleAdViewAdListener.onAdClick()
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            AdController.logError(
                "type=2&errorMessage=$errMsg",
                "ssp=s13&core=1.2.4&sv=${zzs.getSdkVersion()}&av=1.2.4.0"
            )
        }

        override fun onAdFirstQuartileGenerated() {
        }

        override fun onAdFourthQuartileGenerated() {
        }

        /**
         * onLoaded is the impression hook in this adapter; here it is triggered by the video's own
         * impression event rather than by a visibility check.
         */
        override fun onAdImpression() {
            onLoaded.invoke()
        }

        override fun onAdLoadFailed() {
            crackleAdViewAdListener.onAdFailedToLoad(zzs.internalErrorMsg)
        }

        override fun onAdLoadSucceeded() {
            val ad = CrackleAd(
                bidFloor,
                300,
                250
            )
            // The registered object is the CrackleRtbMrecVideo, which destroyBannerAd recognises
            // by type and destroys.
            AdController.register(
                context.applicationContext,
                zzs.getName(),
                adFormat,
                listOf(crackleRtbMrecVideo),
                if (ttl > 0) ttl else 230,
                tag,
                ad,
                ""
            )

            onRevenue.invoke(bidFloor / 1000)
            crackleAdViewAdListener.onAdLoaded(bidFloor)
        }

        override fun onAdSecondQuartileGenerated() {
        }

        override fun onAdThirdQuartileGenerated() {
        }

        override fun onAdViewabilityGenerated() {
        }

    }

    /**
     * Receives the result of mrecSSPInterface.loadVideo. It registers the returned video view at a
     * fixed 300 by 250, reports bidFloor / 1000 as revenue and signals load success. Failure and
     * impression callbacks map to onAdFailedToLoad and onLoaded.
     */
    class MrecVideoCallback(
        private val bidFloor: Double,
        private val context: Context,
        private val zzs: ZZS13,
        private val adFormat: AdFormat,
        private val ttl: Int,
        private val tag: String,
        private val onRevenue: (Double) -> Unit,
        private val crackleAdViewAdListener: CrackleAdViewAdListener,
        private val onLoaded: () -> Unit
    ) : VideoCallback {

        override fun onLoaded(video: View) {
            val ad = CrackleAd(
                bidFloor,
                300,
                250
            )
            // A ttl of 0 or less falls back to 230 here, not the 55 used for WebView and image
            // banners.
            AdController.register(
                context.applicationContext,
                zzs.getName(),
                adFormat,
                listOf(video),
                if (ttl > 0) ttl else 230,
                tag,
                ad,
                ""
            )

            onRevenue(bidFloor / 1000)
            crackleAdViewAdListener.onAdLoaded(bidFloor)
        }

        override fun onFailure() {
            crackleAdViewAdListener.onAdFailedToLoad(zzs.internalErrorMsg)
        }

        override fun onImpression() {
            onLoaded.invoke()
        }

    }

    /**
     * Completes a BannerAdLoader load. It watches the returned view for its first visible frame to
     * fire onLoaded, then immediately registers the view with the size the loader reports.
     * Registration and the onAdLoaded call happen at load time; the impression is deferred until
     * the view is on screen.
     */
    private class BannerLoadCallback(
        private val zzs: ZZS13,
        private val adFormat: AdFormat,
        private val bidFloor: Double,
        private val context: Context,
        private val ttl: Int,
        private val tag: String,
        private val onRevenue: (Double) -> Unit,
        private val adListener: CrackleAdViewAdListener,
        private val onLoaded: () -> Unit
    ) : BannerAdLoadListener {

        override fun loaded(bannerView: View, bannerSize: Pair<Int, Int>) {
            // The impression is counted once the banner is first drawn on screen.
            bannerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val rect = Rect()
                    if (bannerView.getGlobalVisibleRect(rect) && rect.height() > 0 && rect.width() > 0) {
                        // Removing the listener on first visibility limits onLoaded to one call
                        // per banner view.
                        bannerView.viewTreeObserver.removeOnPreDrawListener(this)
                        onLoaded.invoke()
                    }
                    // Returning true lets every frame draw whether or not the view is visible yet.
                    return true
                }
            })
            val ad = CrackleAd(
                bidFloor,
                bannerSize.first,
                bannerSize.second
            )
            AdController.register(
                context.applicationContext,
                zzs.getName(),
                adFormat,
                listOf(bannerView),
                if (ttl > 0) ttl else 230,
                tag,
                ad,
                ""
            )

            onRevenue(bidFloor / 1000)
            adListener.onAdLoaded(bidFloor)
        }

        /**
         * All failure details from the loader are dropped, and the banner listener receives the
         * generic internal error.
         */
        override fun loadFailed(
            adUnitId: String,
            isBottom: Boolean,
            crackleOrientation: String,
            tag: String,
            selectedSSP: String

        ) {
            adListener.onAdFailedToLoad(zzs.internalErrorMsg)
        }

    }

    /**
     * Maps show-time interstitial events onto the ad listener: displayed becomes opened, finish
     * becomes close, and the impression runs onImpression. A display failure is reported as
     * failed-to-show and logged with the RTB error message.
     */
    private class RtbInterstitialListener(
        private val crackleAdListener: CrackleAdListener,
        private val zzs: ZZS13,
        private val onImpression: () -> Unit
    ) : CrackleRtbInterstitialListener {

        override fun onAdClicked() {
            crackleAdListener.onAdClick()
        }

        override fun onAdDisplayed() {
            crackleAdListener.onAdOpened()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            crackleAdListener.onAdFailedToShow(zzs.internalErrorMsg)
            AdController.logError(
                "type=2&errorMessage=$errMsg",
                "ssp=s13&core=1.2.4&sv=${zzs.getSdkVersion()}&av=1.2.4.0"
            )
        }

        override fun onAdFinish() {
            crackleAdListener.onAdClose()
        }

        override fun onAdImpression() {
            onImpression.invoke()
        }

    }

    /**
     * Handles the RTB interstitial load result. On success it registers the ad paired with
     * data[3], the code "2" that showFullScreenAd branches on, using a default TTL of 230. It then
     * reports revenue and load success.
     */
    private class RtbInterstitialLoadListener(
        private val crackleAdListener: CrackleAdListener,
        private val bidFloor: Double,
        private val context: Context,
        private val zzs: ZZS13,
        private val adFormat: AdFormat,
        private val crackleRtbInterstitialAd: CrackleRtbInterstitialAd,
        private val data: List<*>,
        private val ttl: Int,
        private val tag: String,
        private val onRevenue: (Double) -> Unit
    ) : CrackleRtbInterstitialAdLoadListener {

        override fun onAdLoadFailed() {
            crackleAdListener.onAdFailedToLoad(zzs.internalErrorMsg)
        }

        override fun onAdLoadSucceeded() {
            val ad = CrackleAd(
                bidFloor,
                0,
                0
            )
            AdController.register(
                context.applicationContext,
                zzs.getName(),
                adFormat,
                listOf(crackleRtbInterstitialAd, data[3]),
                if (ttl > 0) ttl else 230,
                tag,
                ad,
                ""
            )

            onRevenue(bidFloor / 1000)
            crackleAdListener.onAdLoaded(bidFloor)
        }

    }

    /**
     * Maps show-time rewarded events the same way as the interstitial listener, and additionally
     * forwards rewards. A reward reaches the app only if a reward listener was given and the
     * parsed reward is not null.
     */
    private class RtbRewardedListener(
        private val crackleAdListener: CrackleAdListener,
        private val zzs: ZZS13,
        private val onImpression: () -> Unit,
        private val crackleUserRewardListener: CrackleUserRewardListener?
    ) : CrackleRtbRewardedAdListener {

        override fun onAdClicked() {
            crackleAdListener.onAdClick()
        }

        override fun onAdDisplayed() {
            crackleAdListener.onAdOpened()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            crackleAdListener.onAdFailedToShow(zzs.internalErrorMsg)
            AdController.logError(
                "type=2&errorMessage=$errMsg",
                "ssp=s13&core=1.2.4&sv=${zzs.getSdkVersion()}&av=1.2.4.0"
            )
        }

        override fun onAdFinish() {
            crackleAdListener.onAdClose()
        }

        override fun onAdImpression() {
            onImpression.invoke()
        }

        override fun onUserRewarded(rewardItem: String) {
            crackleUserRewardListener?.let {
                // The reward string is split on "|" before conversion: "x|y" becomes ["x", "y"].
                // toCrackleReward decides whether that list yields a reward.
                rewardItem.split("|").toCrackleReward()?.let { crackleReward ->
                    crackleUserRewardListener.onUserRewarded(
                        crackleReward
                    )
                }
            }
        }

    }

    /**
     * Handles the RTB rewarded load result, for both R and RI. It registers the ad with data[3] so
     * showFullScreenAd takes the "2" branch and finds a CrackleRtbRewardedAd at index 0.
     */
    private class RtbRewardedLoadListener(
        private val crackleAdListener: CrackleAdListener,
        private val bidFloor: Double,
        private val context: Context,
        private val zzs: ZZS13,
        private val adFormat: AdFormat,
        private val crackleRtbRewardedAd: CrackleRtbRewardedAd,
        private val data: List<*>,
        private val ttl: Int,
        private val tag: String,
        private val onRevenue: (Double) -> Unit
    ) : CrackleRtbREwardedAdLoadListener {

        override fun onAdLoadFailed() {
            crackleAdListener.onAdFailedToLoad(zzs.internalErrorMsg)
        }

        override fun onAdLoadSucceeded() {
            val ad = CrackleAd(
                bidFloor,
                0,
                0
            )
            AdController.register(
                context.applicationContext,
                zzs.getName(),
                adFormat,
                listOf(crackleRtbRewardedAd, data[3]),
                if (ttl > 0) ttl else 230,
                tag,
                ad,
                ""
            )

            onRevenue(bidFloor / 1000)
            crackleAdListener.onAdLoaded(bidFloor)
        }

    }

    // Companion Object
    companion object {

        /**
         * This shared instance supplies the SDK version for the log tag in startActivitySafely,
         * which has no adapter reference of its own.
         */
        val instance: ZZS13 = ZZS13()

        /**
         * The companion holds this field, so every ZZS13 instance sees the interface stored by
         * whichever instance ran init; it stays null until init succeeds.
         */
        private var mrecSSPInterface: VideoMrecSSPInterface? = null
    }
}

// Starts the activity, logging the call through SafeDK first; an intent no app handles is logged.
private fun Context.startActivitySafely(intent: Intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
    try {
        // Only ActivityNotFoundException is caught here. Any other exception from startActivity
        // reaches the caller.
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        AdController.logError(
            e.stackTraceToString(),
            "ssp=s13&core=1.2.4&sv=${ZZS13.instance.getSdkVersion()}&av=1.2.4.0"
        )
    }
}
