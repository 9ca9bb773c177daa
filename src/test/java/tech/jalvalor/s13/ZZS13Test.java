/*
 * Drives ZZS13's init, load and show entry points with the same arguments the core would pass. It
 * checks the listener events, the revenue values and the entries registered in AdController. A
 * local HttpServer on a free port serves a PNG, ad markup and empty ping responses, and it records
 * each requested path in hits, so a test can wait for a path to prove a ping was sent. The WebView
 * shadow hands the loaded HTML back to any script query. await advances the main looper while
 * background loads finish.
 */
package tech.jalvalor.s13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import standin.StandIn;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleAd;
import tech.jalvalor.core_sdk.CrackleReward;
import tech.jalvalor.core_sdk.core.AdController;
import tech.jalvalor.core_sdk.core.AdFormat;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener;
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo;

/** ZZS13 as the core calls it: the test plays the core's part and serves ads and pings on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZZS13Test.RenderingWebView.class)
public class ZZS13Test {

    /** A WebView whose page is the document it was given: the page's HTML is what was loaded. */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Whatever the script is, the callback gets the data of the last loadDataWithBaseURL
            // call, and it gets it synchronously, inside evaluateJavascript.
            callback.onReceiveValue(getLastLoadDataWithBaseURL().data);
        }
    }

    /** What the core's listeners hear, in order. */
    static final class Events implements CrackleAdListener, CrackleAdViewAdListener, CrackleUserRewardListener {
        final List<String> list = new CopyOnWriteArrayList<>();

        @Override public void onAdLoaded(double price) { list.add("loaded:" + price); }
        @Override public void onAdFailedToLoad(AdsError error) { list.add("failed:" + error.getCode()); }
        @Override public void onAdFailedToShow(AdsError error) { list.add("showFailed:" + error.getCode()); }
        @Override public void onAdOpened() { list.add("opened"); }
        @Override public void onAdClose() { list.add("close"); }
        @Override public void onAdClick() { list.add("click"); }
        @Override public void onAdImpression() { list.add("impression"); }
        @Override public void onUserRewarded(CrackleReward reward) { list.add("reward:" + reward.getAmount() + " " + reward.getType()); }
    }

    /**
     * The string is 600 'v' characters, made by replacing each NUL in a fresh char array. It is
     * the /markup body, while /short serves only five characters, and the rewarded load of /short
     * fails with code -1.
     */
    private static final String MARKUP = new String(new char[600]).replace('\0', 'v');
    /**
     * Each test loads at price 2000.0, and the revenue callback then receives 2.0, a thousandth of
     * it.
     */
    private static final String LOADED = "loaded:2000.0";

    /**
     * One ZZS13 instance is shared by all tests, so StandIn is reset before and after each test.
     */
    private final ZZS13 zzs = ZZS13.Companion.getInstance();
    private final Events events = new Events();
    private final List<Double> revenue = new CopyOnWriteArrayList<>();
    private final Function1<Double, Unit> onRevenue = v -> {
        revenue.add(v);
        return Unit.INSTANCE;
    };
    private final AtomicInteger lambdaCalls = new AtomicInteger();
    /**
     * Counts calls of the function passed to init, loads and shows. init calls it once, and loads
     * or shows call it once the ad is on screen or shown.
     */
    private final Function0<Unit> lambda = () -> {
        lambdaCalls.incrementAndGet();
        return Unit.INSTANCE;
    };
    /**
     * The server's handler threads add paths here while await polls from the test thread, hence
     * the copy-on-write list.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 320×50 image: banners loaded from /img take their registered width and height from it.
        ImageIO.write(new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            // Only /img, /markup and /short get bodies; every other path, including the pings and
            // the t.js tracker, gets an empty one.
            byte[] body = path.equals("/img") ? png.toByteArray()
                    : path.equals("/markup") ? MARKUP.getBytes() : path.equals("/short") ? "short".getBytes() : new byte[0];
            // A length of -1 tells HttpServer the response has no body, so the empty write after
            // it sends nothing.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        StandIn.reset();
    }

    /** Runs the main looper, its clock 100 ms a step, until done holds; background work runs meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 300 rounds, which is up to 30 s of looper time and about 3 s of
        // real sleep for the server and background loaders; after that, done must hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The payload the core hands over: impression pings, click pings, click URL, type, base URL, trackers. */
    private static List<Object> payload(String impressions, String clicks, String clickUrl, String type, String trackers) {
        // The base URL slot is always empty in these tests.
        return Arrays.asList(impressions, clicks, clickUrl, type, "", trackers);
    }

    private static AdController.RegisteredAd registered(AdFormat format, String tag) {
        // Looks the entry up under the adapter name "13"; the result is null when nothing was
        // registered for that format and tag.
        return AdController.INSTANCE.getAd("13", format, tag);
    }

    private static Object firstView(AdFormat format, String tag) {
        // For banner-style loads getAd returns a list, whose first element is the view the core
        // would place.
        return ((List<?>) registered(format, tag).getAd()).get(0);
    }

    private void loadBanner(String id, AdFormat format, List<Object> data, String tag) {
        // The id is what the adapter loads: an image URL, a markup URL or HTML text. The tag is
        // also the key that registered() looks up.
        zzs.loadBannerAd(context, id, Collections.singletonList(format), events, lambda, onRevenue, 2000.0, data,
                Collections.emptyMap(), 0L, new Bundle(), 0, false, tag, "uuid");
    }

    private void loadUnified(String id, AdFormat format, List<Object> data, String tag) {
        zzs.loadUnifiedAd(context, id, Collections.singletonList(format), events, lambda, onRevenue, 2000.0, data,
                Collections.emptyMap(), 0L, new Bundle(), 0, false, tag, "", "uuid");
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, like a tap on a link in the page would produce.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void initCompletesOnceWithTheVideoAdapterAndDescribes() {
        // init finishes synchronously, so the count is checked without waiting.
        zzs.init(context, "key", "", 0, "id", lambda);
        assertEquals(1, lambdaCalls.get());
        assertEquals("13", zzs.getName());
        assertFalse(zzs.isNativeAdSupported());
        assertFalse(zzs.isBidSupported());
        assertTrue(zzs.isRewardedInterstitialSupported());
    }

    @Test
    public void imageBannerFiresImpressionPingsWhenShownAndHandlesAClick() throws Exception {
        loadBanner(base + "/img", new AdFormat.B(""), payload(base + "/imp", base + "/click", base + "/landing", "0", ""), "p0");
        await(() -> events.list.contains(LOADED));
        // Revenue is paid once, at load time, before the banner is ever shown.
        assertEquals(Collections.singletonList(2.0), revenue);
        assertEquals(50, registered(new AdFormat.B(""), "p0").getCrackleAd().getHeight());
        ViewGroup container = (ViewGroup) firstView(new AdFormat.B(""), "p0");

        // After the container is attached to a started activity, the /imp ping goes out and the
        // lambda is called once.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(container);
        await(() -> hits.contains("/imp"));
        assertEquals(1, lambdaCalls.get());

        // A click pings /click, reports one click and starts an activity for the landing URL from
        // the payload, not for the image URL.
        container.performClick();
        await(() -> hits.contains("/click"));
        assertEquals(Arrays.asList(LOADED, "click"), events.list);
        assertEquals(base + "/landing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void htmlBannerClickOpensTheBrowserOnceEvenWithNoAppForItAndDestroyFreesTheWebView() throws Exception {
        // The markup contains the tracker URL given in the payload's tracker slot. The <div></div>
        // interstitial in htmlWithoutItsTrackersIsNoFillAndShortRtbMarkupFails lacks it and gets
        // NO_FILL.
        String html = "<div><script src=\"" + base + "/t.js\"></script></div>";
        loadUnified(html, new AdFormat.U(""), payload("", base + "/click", base + "/landing", "1", base + "/t.js"), "p1");
        await(() -> events.list.contains(LOADED));
        ViewGroup container = (ViewGroup) firstView(new AdFormat.U(""), "p1");
        WebView webView = (WebView) container.getChildAt(0);

        // A tapped link in the page is taken over: the click ping goes out and the landing URL
        // opens instead of /link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(base + "/link"));
        await(() -> hits.contains("/click"));
        assertEquals(Arrays.asList(LOADED, "click"), events.list);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(base + "/landing", app.getNextStartedActivity().getDataString());
        // Exactly one activity was started for that click.
        assertNull(app.getNextStartedActivity());
        // From here on, an intent that no activity resolves makes startActivity throw. The second
        // tap must still be consumed and reported as a click.
        app.checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(base + "/link")));
        assertEquals(Arrays.asList(LOADED, "click", "click"), events.list);

        zzs.destroyBannerAd(container);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void rtbMrecIsRegisteredUnderTheRequestedFormat() throws Exception {
        loadUnified(base + "/markup", AdFormat.RU.INSTANCE, payload("", "", "", "2", ""), "p2");
        await(() -> events.list.contains(LOADED));
        // The ad is registered under RU, the format that was requested, with a height of 250.
        assertEquals(250, registered(AdFormat.RU.INSTANCE, "p2").getCrackleAd().getHeight());
        CrackleRtbMrecVideo video = (CrackleRtbMrecVideo) firstView(AdFormat.RU.INSTANCE, "p2");
        // Putting the video on screen leads to the single lambda call; revenue was paid once, at
        // load.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(video);
        await(() -> lambdaCalls.get() == 1);
        assertEquals(Collections.singletonList(2.0), revenue);
    }

    @Test
    public void bannerLoaderBannerIsRegisteredWithItsOwnSizeAndCountsItsImpression() throws Exception {
        // The impression and click slots hold plain words rather than URLs, yet the load still
        // fills and is sized by the 320×50 image.
        loadBanner(base + "/img", new AdFormat.B(""), payload("tag", "ssp", "", "4", ""), "p4");
        await(() -> events.list.contains(LOADED));
        CrackleAd crackleAd = registered(new AdFormat.B(""), "p4").getCrackleAd();
        assertEquals(320, crackleAd.getWidth());
        assertEquals(50, crackleAd.getHeight());
        assertEquals(Collections.singletonList(2.0), revenue);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) firstView(new AdFormat.B(""), "p4"));
        await(() -> lambdaCalls.get() == 1);
    }

    @Test
    public void htmlWithoutItsTrackersIsNoFillAndShortRtbMarkupFails() throws Exception {
        // Both loads share tag "pf", and the two failures are checked by count and membership
        // rather than order. The HTML load fails with NO_FILL and the short markup with -1.
        zzs.loadInterstitialAd(context, "<div></div>", events, lambda, onRevenue, 2000.0,
                payload("", "", "", "1", base + "/t.js"), Collections.emptyMap(), 0L, new Bundle(), 0, "pf");
        zzs.loadRewardedAd(context, base + "/short", events, lambda, onRevenue, 2000.0,
                payload("", "", "", "2", ""), Collections.emptyMap(), 0L, new Bundle(), 0, "pf");
        await(() -> events.list.size() == 2);
        assertTrue(events.list.containsAll(Arrays.asList("failed:" + AdsError.NO_FILL, "failed:-1")));
        // A failed load registers nothing under its tag.
        assertNull(registered(AdFormat.I.INSTANCE, "pf"));
    }

    @Test
    public void rtbInterstitialShowsThenFailsToShowAgain() throws Exception {
        zzs.loadInterstitialAd(context, base + "/markup", events, lambda, onRevenue, 2000.0,
                payload("", "", "", "2", ""), Collections.emptyMap(), 0L, new Bundle(), 0, "pi");
        await(() -> events.list.contains(LOADED));
        Object ad = registered(AdFormat.I.INSTANCE, "pi").getAd();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first show opens and closes the ad. The second show of the same object reports
        // showFailed with -1 and makes no further lambda call.
        zzs.showInterstitialAd(activity, ad, events, lambda, onRevenue, 0);
        // Idling runs what the show left on the main looper before the next call.
        ShadowLooper.idleMainLooper();
        zzs.showInterstitialAd(activity, ad, events, lambda, onRevenue, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(LOADED, "opened", "close", "showFailed:-1"), events.list);
        assertEquals(1, lambdaCalls.get());
    }

    @Test
    public void rtbRewardedGrantsItsReward() throws Exception {
        zzs.loadRewardedAd(context, base + "/markup", events, lambda, onRevenue, 2000.0,
                payload("", "", "", "2", ""), Collections.emptyMap(), 0L, new Bundle(), 0, "pr");
        await(() -> events.list.contains(LOADED));
        Object ad = registered(AdFormat.R.INSTANCE, "pr").getAd();
        // The same Events object serves as both the ad listener and the reward listener, so all
        // events land in one list.
        zzs.showRewardedAd(Robolectric.buildActivity(Activity.class).setup().get(), ad, events, events, lambda, onRevenue, 0);
        ShadowLooper.idleMainLooper();
        // The reward is amount 1 of type "reward", granted between opened and close.
        assertEquals(Arrays.asList(LOADED, "opened", "reward:1 reward", "close"), events.list);
    }

    @Test
    public void htmlFullScreenShowsOverTheActivity() throws Exception {
        // Raw HTML is passed as the id, with type string "1" as in the other HTML loads.
        zzs.loadRewardedInterstitialAd(context, "<p>ad</p>", events, lambda, onRevenue, 2000.0,
                payload("", "", "", "1", ""), Collections.emptyMap(), 0L, new Bundle(), 0, "ph");
        await(() -> events.list.contains(LOADED));
        Object ad = registered(AdFormat.RI.INSTANCE, "ph").getAd();
        zzs.showRewardedInterstitialAd(Robolectric.buildActivity(Activity.class).setup().get(), ad, events, events,
                lambda, onRevenue, 0);
        ShadowLooper.idleMainLooper();
        // The ad shows in a dialog, and dismissing it is what reports close.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Unlike the RTB shows, this one reports an impression, and its reward has an empty type.
        assertEquals(Arrays.asList(LOADED, "opened", "impression", "reward:1 ", "close"), events.list);
    }
}
