package tech.jalvalor.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import standin.StandIn;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleAd;
import tech.jalvalor.core_sdk.CrackleReward;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.R;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder;
import tech.jalvalor.core_sdk.core.AdController;
import tech.jalvalor.core_sdk.core.AdFormat;
import tech.jalvalor.core_sdk.core.TaskRunner;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener;

/** ZZS17 as the core calls it: the test plays the core's part. */
@RunWith(RobolectricTestRunner.class)
public class ZZS17Test {

    /** What the core's listeners hear, in order. */
    static final class Events implements CrackleAdListener, CrackleAdViewAdListener, CrackleUserRewardListener {
        final List<String> list = new ArrayList<>();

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
     * The instance is shared across tests, so StandIn, GmaStandIn and the child-user setting are
     * reset around each test.
     */
    private final ZZS17 zzs = ZZS17.Companion.getInstance();
    private final Events events = new Events();
    private final List<Double> revenue = new ArrayList<>();
    private final Function1<Double, Unit> onRevenue = v -> {
        revenue.add(v);
        return Unit.INSTANCE;
    };
    private final AtomicInteger lambdaCalls = new AtomicInteger();
    private final Function0<Unit> lambda = () -> {
        lambdaCalls.incrementAndGet();
        return Unit.INSTANCE;
    };
    private Context context;

    @Before
    public void setUp() {
        StandIn.reset();
        GmaStandIn.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandIn.reset();
        GmaStandIn.reset();
        // initCompletesSetsChildDirectedAndStartsMobileAds sets this globally, and resetting it to
        // null keeps it from carrying into later tests.
        CrackleSettings.INSTANCE.setChildUser(null);
    }

    /** Lets the background task and the main thread run until both are quiet. */
    private static void settle() throws InterruptedException {
        // Each round waits up to 5 s for a marker task on TaskRunner's background to run, failing
        // the test if it does not, then runs the main looper. Three rounds let work that passes
        // back and forth between the two threads come to rest.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskRunner.INSTANCE.runBackgroundTask(() -> {
                latch.countDown();
                return Unit.INSTANCE;
            });
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
        }
    }

    private static AdController.RegisteredAd registered(AdFormat format, String placementId) {
        // The result is null when nothing was registered for that format and placement.
        return AdController.INSTANCE.getAd("17", format, placementId);
    }

    private void loadBanner(String id, AdFormat format, Map<AdFormat, String> ssUnits, String placementId) {
        // Every banner here bids 1.5 with an empty second string, and ssUnits holds the extra
        // units by format.
        zzs.loadBannerAd(context, id, Collections.singletonList(format), events, lambda, onRevenue, 1.5, "",
                ssUnits, 0L, new Bundle(), 0, false, placementId, "uuid");
    }

    private CrackleNativeAd wrap(NativeAd nativeAd) {
        // Only the Mobile Ads native object and the name "17" are given; every other field stays
        // null.
        return new CrackleNativeAd(nativeAd, "17", null, null, null, null, null, null, null, null, null,
                null, null, null);
    }

    @Test
    public void initCompletesSetsChildDirectedAndStartsMobileAds() throws Exception {
        // This is set before init, so the request configuration applied by init carries the
        // child-directed tag.
        CrackleSettings.INSTANCE.setChildUser(true);
        zzs.init(context, "key", "", 0, "id", lambda);
        settle();
        assertEquals(1, lambdaCalls.get());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertNotNull(MobileAds.getInitializationStatus());
        // describe: stand-in Mobile Ads is 23.6.0, newer than 23.3.0
        assertEquals("17", zzs.getName());
        assertEquals("23.6.0", zzs.getSdkVersion());
        assertTrue(zzs.isCompatibleWithPublisher());
        // Extra unit ids are accepted for RB but not for N.
        assertTrue(zzs.isAddOnAdUnitIdSupported(AdFormat.RB.INSTANCE));
        assertFalse(zzs.isAddOnAdUnitIdSupported(AdFormat.N.INSTANCE));
    }

    @Test
    public void bannerViewIsRegisteredReportedAndPaid() throws Exception {
        StandIn.revenue = 0.002;
        loadBanner("banner-1", new AdFormat.B(""), Collections.emptyMap(), "p-banner");
        settle();
        // The loaded event carries the bid price that was passed to the load.
        assertEquals(Collections.singletonList("loaded:1.5"), events.list);
        AdController.RegisteredAd ad = registered(new AdFormat.B(""), "p-banner");
        CrackleAd crackleAd = ad.getCrackleAd();
        assertEquals(320, crackleAd.getWidth());
        assertEquals(50, crackleAd.getHeight());
        // getAd returns a list, and its first element is the Mobile Ads banner view.
        View view = (View) ((List<?>) ad.getAd()).get(0);
        assertTrue(view instanceof AdManagerAdView);

        // The core puts the view on screen: impression and paid event follow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loaded:1.5", "impression"), events.list);
        // The registration also records the impression among its actions.
        assertEquals(Collections.singletonList("impression"), ad.getActions());
        assertEquals(Collections.singletonList(0.002), revenue);
    }

    @Test
    public void bannerNativeIsRenderedIntoTheFormatsTemplate() throws Exception {
        GmaStandIn.loaderPrefersNative = true;
        loadBanner("banner-2", new AdFormat.LB(""), Collections.emptyMap(), "p-native-banner");
        settle();
        assertEquals(Collections.singletonList("loaded:1.5"), events.list);
        AdController.RegisteredAd ad = registered(new AdFormat.LB(""), "p-native-banner");
        // This load is registered with a height of 100, unlike the 50 of the B banner.
        assertEquals(100, ad.getCrackleAd().getHeight());
        ViewGroup container = (ViewGroup) ((List<?>) ad.getAd()).get(0);
        NativeAdView adView = (NativeAdView) container.getChildAt(0);
        assertEquals("Headline banner-2", ((TextView) adView.findViewById(R.id.headline_txt)).getText().toString());
        assertEquals("Body banner-2", ((TextView) adView.findViewById(R.id.body_txt)).getText().toString());
        assertEquals("Action banner-2", ((TextView) adView.findViewById(R.id.cta)).getText().toString());
        assertNotNull(adView.getNativeAd());

        // Destroying the container, once the main looper has run, detaches the native ad from its
        // view.
        zzs.destroyBannerAd(container);
        ShadowLooper.idleMainLooper();
        assertNull(adView.getNativeAd());
    }

    @Test
    public void failedBannerIsReportedWhenTheExtraUnitsHoldOtherFormats() throws Exception {
        StandIn.noFill.add("banner-3");
        Map<AdFormat, String> ssUnits = new HashMap<>();
        ssUnits.put(AdFormat.I.INSTANCE, "inter-3");
        loadBanner("banner-3", AdFormat.RB.INSTANCE, ssUnits, "p-banner-3");
        settle();
        assertEquals(Collections.singletonList("failed:" + AdsError.NO_FILL), events.list);
        assertEquals(1, lambdaCalls.get());
    }

    @Test
    public void unifiedAndNativeLoadsRegisterTheNativeAd() throws Exception {
        GmaStandIn.loaderPrefersNative = true;
        // The "bottom" argument reaches the request as the "collapsible" network extra for
        // AdMobAdapter.
        zzs.loadUnifiedAd(context, "unified-1", Collections.singletonList(new AdFormat.U("")), events, lambda,
                onRevenue, 0.7, "", Collections.emptyMap(), 0L, new Bundle(), 0, false, "p-unified", "bottom", "u");
        settle();
        AdManagerAdRequest request = (AdManagerAdRequest) GmaStandIn.lastRequest;
        assertEquals("bottom", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("collapsible"));
        // With native preferred, the unified load registers a CrackleNativeAd.
        assertTrue(registered(new AdFormat.U(""), "p-unified").getAd() instanceof CrackleNativeAd);

        // The 30 passed here comes back as the registration's TTL.
        zzs.loadNativeAd(context, "native-1", events, lambda, onRevenue, 0.7, "", 0L, new Bundle(), 30,
                "p-native", "n");
        settle();
        CrackleNativeAd nativeAd = (CrackleNativeAd) registered(AdFormat.N.INSTANCE, "p-native").getAd();
        assertTrue(nativeAd.getAd() instanceof NativeAd);
        assertEquals(30, registered(AdFormat.N.INSTANCE, "p-native").getTtl());
        assertEquals(Arrays.asList("loaded:0.7", "loaded:0.7"), events.list);
    }

    @Test
    public void showNativeAdBindsTheAssetsAndStarRating() {
        // The star rating is overridden so the rating bar has a value to show.
        NativeAd rated = new NativeAd("native-2", null) {
            @Override
            public Double getStarRating() {
                return 4.5;
            }
        };
        // The binder binds the headline, the star-rating frame and the call to action; the body
        // and other ids stay unset.
        CrackleNativeAdViewBinder binder = new CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                .setHeadlineTextViewId(R.id.headline_txt)
                .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                .setCallToActionButtonId(R.id.cta).build();
        NativeAdView adView = (NativeAdView) zzs.showNativeAd(context, wrap(rated), binder);
        assertEquals("Headline native-2", ((TextView) adView.getHeadlineView()).getText().toString());
        ViewGroup stars = adView.findViewById(R.id.rating_bar_frame);
        assertSame(stars, adView.getStarRatingView());
        // The adapter puts a RatingBar inside the frame and sets it to 4.5, while the frame itself
        // becomes the star rating view.
        assertEquals(4.5f, ((RatingBar) stars.getChildAt(0)).getRating(), 0f);
        assertSame(rated, adView.getNativeAd());

        // Host views, in the order icon, headline, advertiser, body, call to action.
        List<View> views = new ArrayList<>();
        // Plain TextViews serve as host views; only their positions in the list matter.
        for (int i = 0; i < 5; i++) {
            views.add(new TextView(context));
        }
        // Views are picked by position: index 1 becomes the headline and index 4 the call to
        // action.
        NativeAdView maxView = (NativeAdView) zzs.showMaxNativeAd(context, wrap(rated), new FrameLayout(context),
                new FrameLayout(context), null, views);
        assertSame(views.get(1), maxView.getHeadlineView());
        assertSame(views.get(4), maxView.getCallToActionView());
        // No main view and no media view: the tagged views carry the ad.
        views.get(1).setTag(1);
        NativeAdView tagged = (NativeAdView) zzs.showMaxNativeAd(context, wrap(rated), null, new FrameLayout(context),
                null, views);
        assertSame(views.get(1), tagged.getHeadlineView());
        assertSame(rated, tagged.getNativeAd());
        // Not a Mobile Ads native ad: an empty view.
        assertFalse(zzs.showNativeAd(context, wrap(null), binder) instanceof NativeAdView);
    }

    @Test
    public void interstitialFirstSuccessWins() throws Exception {
        // Native is preferred, so the FSN extra could fill as well, yet only one loaded event
        // arrives and the ad is registered under I.
        GmaStandIn.loaderPrefersNative = true;
        Map<AdFormat, String> ssUnits = new LinkedHashMap<>();
        ssUnits.put(AdFormat.FSN.INSTANCE, "fsn-1");
        zzs.loadInterstitialAd(context, "inter-1", events, lambda, onRevenue, 2.0, "", ssUnits, 0L, new Bundle(), 0,
                "p-inter");
        settle();
        assertEquals(Collections.singletonList("loaded:2.0"), events.list);
        assertNotNull(registered(AdFormat.I.INSTANCE, "p-inter"));
    }

    @Test
    public void rewardedFallsBackAndReportsOnlyTheLastFailure() throws Exception {
        // LinkedHashMap keeps the extras in I, FSN, RI order. The first three units fail and RI
        // fills, yet no failure event is reported for the earlier ones.
        StandIn.noFill.addAll(Arrays.asList("rew-1", "rew-i", "rew-fsn"));
        Map<AdFormat, String> ssUnits = new LinkedHashMap<>();
        ssUnits.put(AdFormat.I.INSTANCE, "rew-i");
        ssUnits.put(AdFormat.FSN.INSTANCE, "rew-fsn");
        ssUnits.put(AdFormat.RI.INSTANCE, "rew-ri");
        zzs.loadRewardedAd(context, "rew-1", events, lambda, onRevenue, 3.0, "", ssUnits, 0L, new Bundle(), 0, "p-rew");
        settle();
        // The rewarded interstitial unit filled: registered under R for showRewardedAd.
        assertEquals(Collections.singletonList("loaded:3.0"), events.list);
        assertTrue(registered(AdFormat.R.INSTANCE, "p-rew").getAd() instanceof RewardedInterstitialAd);

        events.list.clear();
        StandIn.noFill.add("rew-ri");
        // Now every unit fails, and a single NO_FILL arrives rather than one per unit.
        zzs.loadRewardedAd(context, "rew-1", events, lambda, onRevenue, 3.0, "", ssUnits, 0L, new Bundle(), 0, "p-rew2");
        settle();
        assertEquals(Collections.singletonList("failed:" + AdsError.NO_FILL), events.list);

        events.list.clear();
        // An app open load with no extras that gets no fill reports one NO_FILL.
        StandIn.noFill.add("open-1");
        zzs.loadAppOpenAd(context, "open-1", events, lambda, onRevenue, 3.0, "", Collections.emptyMap(), 0L,
                new Bundle(), 0, "p-open");
        settle();
        assertEquals(Collections.singletonList("failed:" + AdsError.NO_FILL), events.list);
    }

    @Test
    public void appOpenLoadThatThrowsIsReported() throws Exception {
        // size() throws, so any use of the extras map that reaches it fails; the load then ends in
        // a single failed event with -1.
        Map<AdFormat, String> broken = new HashMap<AdFormat, String>() {
            @Override
            public int size() {
                throw new IllegalStateException("broken map");
            }
        };
        zzs.loadAppOpenAd(context, "open-2", events, lambda, onRevenue, 1.0, "", broken, 0L, new Bundle(), 0,
                "p-open2");
        settle();
        assertEquals(Collections.singletonList("failed:-1"), events.list);
    }

    @Test
    public void showsReportTheirEventsAndReward() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<AdFormat, String> ssUnits = new LinkedHashMap<>();
        // ssUnits starts empty and is filled later in this test, so the first load has no extras.
        zzs.loadRewardedAd(context, "show-r", events, lambda, onRevenue, 1.0, "", ssUnits, 0L, new Bundle(), 0, "p-show");
        settle();
        Object rewarded = registered(AdFormat.R.INSTANCE, "p-show").getAd();
        assertTrue(rewarded instanceof RewardedAd);
        events.list.clear();
        // The rewarded show reports opened, impression, reward and close in that order and calls
        // the lambda once.
        zzs.showRewardedAd(activity, rewarded, events, events, lambda, onRevenue, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("opened", "impression", "reward:1 reward", "close"), events.list);
        assertEquals(1, lambdaCalls.get());

        // A second show of the same ad fails.
        events.list.clear();
        zzs.showRewardedAd(activity, rewarded, events, events, lambda, onRevenue, 0);
        ShadowLooper.idleMainLooper();
        // The used ad reports only showFailed with -1, with no open or close.
        assertEquals(Collections.singletonList("showFailed:-1"), events.list);

        // An interstitial shown for a rewarded request grants the reward itself.
        ssUnits.put(AdFormat.I.INSTANCE, "show-i");
        StandIn.noFill.add("show-r2");
        zzs.loadRewardedAd(context, "show-r2", events, lambda, onRevenue, 1.0, "", ssUnits, 0L, new Bundle(), 0, "p-show2");
        settle();
        Object inter = registered(AdFormat.R.INSTANCE, "p-show2").getAd();
        assertTrue(inter instanceof AdManagerInterstitialAd);
        events.list.clear();
        zzs.showRewardedAd(activity, inter, events, events, lambda, onRevenue, 0);
        ShadowLooper.idleMainLooper();
        // The interstitial's reward has amount 1 and an empty type, unlike the rewarded ad's
        // "reward".
        assertEquals(Arrays.asList("opened", "impression", "reward:1 ", "close"), events.list);

        // Anything that is no ad of this adapter fails to show.
        events.list.clear();
        zzs.showInterstitialAd(activity, "not an ad", events, lambda, onRevenue, 0);
        // This is checked without idling the looper, because the failure is reported inside the
        // call.
        assertEquals(Collections.singletonList("showFailed:-1"), events.list);
    }

    @Test
    public void fullScreenNativeIsShownByTheCoreWithOneImpression() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The extra FSN native unit fills where the interstitial unit does not.
        StandIn.noFill.add("inter-none");
        zzs.loadInterstitialAd(context, "inter-none", events, lambda, onRevenue, 1.0, "",
                Collections.singletonMap(AdFormat.FSN.INSTANCE, "fsn-2"), 0L, new Bundle(), 0, "p-fsn");
        settle();
        // The FSN native fill is registered under I, the format that was requested.
        Object ad = registered(AdFormat.I.INSTANCE, "p-fsn").getAd();
        assertTrue(ad instanceof CrackleNativeAd);
        events.list.clear();
        zzs.showInterstitialAd(activity, ad, events, lambda, onRevenue, 0);
        // settle runs the show's work until the dialog is up.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView headline = dialog.findViewById(R.id.headline_txt);
        // The dialog shows the native template, with its headline taken from the fsn-2 unit.
        assertEquals("Headline fsn-2", headline.getText().toString());
        assertEquals(Arrays.asList("opened", "impression"), events.list);
        dialog.dismiss();
        // Dismissing the dialog reports close, and the impression is still reported only once.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("opened", "impression", "close"), events.list);
    }
}
