/*
 * Drives OxInterstitialAdHelper through the calls an app makes, from SdkTestReset.start and
 * createAd to loadAd, showAd and destroyAd. It runs on platform 0, which the pangle test shows
 * yields a MaxInterstitialAdHelper, or on platform 1. The listener turns each callback into a
 * string in heard, so tests compare the exact order of callbacks. await polls until a condition
 * holds, and idling the main looper for a duration moves the clock on to delayed retries. Fill,
 * revenue and clicks are set per test through StandIn and the platform classes before start.
 */
package com.adsdk.interstitial;

import static com.adsdk.testing.SdkTestReset.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.MaxInterstitialAdHelper;
import com.applovin.sdk.AppLovinStandIn;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.adsdk.core.HandlerThreads;
import com.adsdk.testing.SdkTestReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandIn;

/**
 * Interstitial ads (B1) as an app uses them: createAd, setAdListener, loadAd, showAd, destroyAd.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * Each helper is created under this name, and start passes it as a config key whose value
     * lists the ad units, such as "inter-a,inter-b".
     */
    private static final String PLACEMENT = "main_inter";
    private final List<String> heard = new ArrayList<>();
    /**
     * loadFailed entries include the ad unit argument, which the tests expect as the bracketed
     * list of every unit tried, such as [inter-a, inter-b]; displayFailed entries include the
     * error text.
     */
    private final InterstitialAdListener listener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, String error) {
            heard.add("loadFailed " + adUnitId);
        }

        @Override
        public void onAdDisplayed() {
            heard.add("displayed");
        }

        @Override
        public void onAdDisplayFailed(String adUnitId, String error) {
            heard.add("displayFailed " + error);
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }

        @Override
        public void onAdClosed() {
            heard.add("closed");
        }
    };
    private Activity activity;
    private OxInterstitialAdHelper helper;

    @Before
    public void setUp() {
        reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device is online.
        SdkTestReset.goOnline(activity);
    }

    @After
    public void tearDown() {
        // createAd hands back a helper that is still live for its name, so one left undestroyed
        // would be reused by a later test.
        if (helper != null) {
            helper.destroyAd();
        }
        reset();
    }

    private static void reset() {
        SdkTestReset.resetAll();
    }

    /** The app's remote-config fetch, then the SDK's start on the platform, then createAd. */
    private OxInterstitialAdHelper start(int platform, String... config) {
        // Config is given as alternating key and value strings, with placement names mapping to
        // their unit lists; the listener is set before the caller's loadAd, so no callback is
        // missed.
        SdkTestReset.start(activity, platform, config);
        helper = OxInterstitialAdHelper.createAd(activity, PLACEMENT);
        helper.setAdListener(listener);
        return helper;
    }

    private static List<String> events() {
        // Names only, in logging order, of every event recorded since the last reset.
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            names.add(event.name);
        }
        return names;
    }

    private void assertTrackedShow(double revenue) throws InterruptedException {
        // Running the IO looper first starts the queued tracking work. await then waits for the
        // four lifecycle events and for the lifetime value to equal this one ad's revenue within
        // 1e-9, so a show counted twice never satisfies it.
        shadowOf(HandlerThreads.getInstance().getIoHandler().getLooper()).idle();
        await(() -> events().containsAll(Arrays.asList("Ad_Request", "Ad_Loaded", "Ad_Impression", "Ad_Close"))
                && Math.abs(LtvCalculator.getLtv() - revenue) < 1e-9);
    }

    @Test
    public void maxLoadsShowsAndReports() throws Exception {
        // The shown ad earns 0.002 and reports a click while shown, so the callbacks include
        // clicked and the lifetime value ends at 0.002.
        StandIn.revenue = 0.002;
        AppLovinStandIn.clickOnShow = true;
        start(0, PLACEMENT, "inter-a,inter-b").loadAd();
        await(() -> heard.contains("loaded"));
        assertEquals(Arrays.asList("loaded"), heard);

        helper.showAd("level_end");
        // A MAX show runs through FullScreenAdHelperActivity, and after it closes a
        // com.prilaren.intent.ACTION_FINISH broadcast is expected.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenAdHelperActivity.class.getName(), started.getComponent().getClassName());
        await(() -> heard.contains("closed"));
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "closed"), heard.subList(0, 4));
        assertTrue(shadowOf(activity).getBroadcastIntents().stream()
                .anyMatch(i -> "com.prilaren.intent.ACTION_FINISH".equals(i.getAction())));
        assertTrackedShow(0.002);

        // The shown ad changed the helper's ad unit id; a destroyed helper still leaves createAd.
        OxInterstitialAdHelper shown = helper;
        shown.destroyAd();
        helper = OxInterstitialAdHelper.createAd(activity, PLACEMENT);
        assertNotSame(shown, helper);
    }

    @Test
    public void admobLoadsOneUnitAfterAnother() throws Exception {
        StandIn.revenue = 0.003;
        // ca-a has no fill, so the helper moves on to ca-b; no loadFailed is heard, because one
        // unit filled.
        StandIn.noFill.add("ca-a");
        GmaStandIn.clickOnShow = true;
        start(1, PLACEMENT, "ca-a,ca-b").loadAd();
        await(() -> heard.contains("loaded"));
        assertEquals(Arrays.asList("loaded"), heard);
        assertEquals("ca-b", helper.getAdUnitId());

        helper.showAd("level_end");
        await(() -> heard.contains("closed"));
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "closed"), heard.subList(0, 4));
        assertEquals(FullScreenAdHelperActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrackedShow(0.003);
    }

    @Test
    public void admobSecondShowOfOneAdFails() throws Exception {
        start(1, PLACEMENT, "ca-a").loadAd();
        await(() -> helper.isReady());
        // Two shows of the single loaded ad: the first plays and closes, and the second reports
        // the already-shown error.
        helper.showAd("level_end");
        helper.showAd("level_end");
        await(() -> heard.size() >= 4);
        // The failed show starts a reload, which may already be heard.
        assertEquals(Arrays.asList("loaded", "displayed", "closed", "displayFailed The ad has already been shown."),
                heard.subList(0, 4));
    }

    @Test
    public void destroyLeavesAnotherAdsRetryQueued() throws Exception {
        // Both placements start with no fill, so each reports a failure and queues a retry.
        StandIn.noFill.addAll(Arrays.asList("inter-a", "nat-a"));
        // A placement of its own: createAd hands back any helper that an earlier run left live under PLACEMENT.
        SdkTestReset.start(activity, 0, "retry_inter", "inter-a", "AlternateID", "{\"retry_inter\":\"level_end:alt-a\"}",
                "home_native", "nat-a");
        helper = OxInterstitialAdHelper.createAd(activity, "retry_inter");
        helper.setAdListener(listener);
        helper.loadAd();
        OxNativeAdHelper other = OxNativeAdHelper.createAd(activity, "home_native");
        other.setAdListener(new NativeAdListener() {
            @Override public void onAdLoadFailed(String id, String error) { heard.add("other loadFailed"); }
        });
        other.loadAd();
        await(() -> heard.contains("other loadFailed") && heard.contains("loadFailed [inter-a]"));
        // The refused show at level_end makes this helper load alt-a, the unit AlternateID names
        // for that placement.
        helper.onClientShowingLimitation("level_end", "Frequency capped");
        await(() -> helper.isReady()); // the alternate
        // From here on the native unit fills, so the retry it queued before destroyAd can succeed;
        // destroying the interstitial must not cancel it.
        StandIn.noFill.remove("nat-a");
        helper.destroyAd();
        helper = null;
        // The native ad's retry waits 2 s on the SDK's main handler.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(other::isReady);
    }

    @Test
    public void allUnitsFailReportsOnceThenReloadsWithBackOff() throws Exception {
        // Both units fail, and a single loadFailed lists both rather than one callback per unit.
        StandIn.noFill.addAll(Arrays.asList("inter-a", "inter-b"));
        start(0, PLACEMENT, "inter-a,inter-b").loadAd();
        await(() -> !heard.isEmpty());
        // Idling without a duration runs only tasks already due, so the delayed retry stays queued
        // and heard holds just the one failure.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loadFailed [inter-a, inter-b]"), heard);

        // The first retry comes 2 s later, silently; once a unit fills, the ad is ready.
        StandIn.noFill.remove("inter-b");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(() -> helper.isReady());
        // The successful retry adds no loaded callback, so heard keeps its single entry.
        assertEquals(1, heard.size());
    }

    @Test
    public void exploreRefreshListsEachIdOnce() throws Exception {
        StandIn.noFill.addAll(Arrays.asList("inter-a", "x-a"));
        // ExploredConfig adds x-a for this placement; after updateRemoteConfig the failure lists
        // x-a before inter-a, and neither twice.
        start(0, PLACEMENT, "inter-a", "ExploredConfig", "{\"" + PLACEMENT + "\":\"0:{x-a:0.2}\"}");
        helper.updateRemoteConfig();
        helper.loadAd();
        await(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("loadFailed [x-a, inter-a]"), heard);
    }

    @Test
    public void emptyPlacementNameFailsTheLoadOnBothPlatforms() throws Exception {
        // Platform 1 first, then 0; heard is cleared each round, so only that platform's first
        // callback is checked.
        for (int platform = 1; platform >= 0; platform--) {
            heard.clear();
            SdkTestReset.start(activity, platform);
            helper = OxInterstitialAdHelper.createAd(activity, "");
            helper.setAdListener(listener);
            helper.loadAd();
            await(() -> !heard.isEmpty());
            assertTrue(heard.get(0), heard.get(0).startsWith("loadFailed"));
            // createAd hands back a live helper for its name: the next platform needs a new one.
            helper.destroyAd();
        }
    }

    @Test
    public void showBeforeLoadIsNotReady() {
        // showAd without loadAd: the listener hears Ad Not Ready once the main looper runs, and no
        // activity is started.
        start(0, PLACEMENT, "inter-a").showAd("level_end");
        ShadowLooper.idleMainLooper();
        assertEquals("displayFailed Ad Not Ready", heard.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pangleStrategyShowsPangleOverReadyMax() throws Exception {
        // PangleID gives the Pangle app id and a unit for this placement, and ShowStrategy sets
        // this placement to pangle; the await waits until both the MAX cache and the Pangle helper
        // hold an ad.
        start(0, PLACEMENT, "inter-a",
                "PangleID", "{\"Appid\":\"pangle-app\",\"" + PLACEMENT + "\":\"pangle-unit\"}",
                "ShowStrategy", "{\"" + PLACEMENT + "\":\"pangle\"}").loadAd();
        MaxInterstitialAdHelper max = (MaxInterstitialAdHelper) helper;
        await(() -> !max.cachedAds.isEmpty() && max.pangleHelper.isReady());
        assertEquals("Pangle", max.pangleHelper.getCachedNetworkName());

        // The Pangle ad is shown even though a MAX ad is ready: the MAX ad stays cached, no
        // FullScreenAdHelperActivity starts, and no click is heard.
        helper.showAd("level_end");
        await(() -> heard.contains("closed"));
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), heard);
        assertEquals(1, max.cachedAds.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedShowAtAlternatePlacementLoadsAndShowsAlternate() throws Exception {
        StandIn.noFill.add("inter-a");
        // AlternateID names alt-a for level_end; the main unit has no fill, so the helper is not
        // ready after its failure.
        start(0, PLACEMENT, "inter-a", "AlternateID", "{\"" + PLACEMENT + "\":\"level_end:alt-a\"}").loadAd();
        await(() -> !heard.isEmpty());
        assertFalse(helper.isReady());

        // The refused show makes the helper load the alternate, and no loaded callback is heard
        // for it, only the later displayed and closed.
        helper.onClientShowingLimitation("level_end", "Frequency capped");
        await(() -> helper.isReady());
        helper.showAd("level_end");
        await(() -> heard.contains("closed"));
        assertEquals(Arrays.asList("loadFailed [inter-a]", "displayed", "closed"), heard);
    }
}
