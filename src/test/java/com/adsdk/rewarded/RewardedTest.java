/*
 * Tests rewarded ads through OxRewardedAdHelper on Max (platform 0) and AdMob (platform 1) under
 * Robolectric. It checks callbacks, rewards and tracked revenue, plus the SDK's alternate-unit,
 * Pangle and explored-unit paths. Each test resets the SDK and the MaxRewardedAdHelper instance
 * and puts the host activity online. It then calls start with remote-config pairs and drives
 * loadAd and showAd. Callbacks go into heard as strings, and helper and ad fields are read
 * directly to check caches and request parameters.
 */
package com.adsdk.rewarded;

import static com.adsdk.testing.SdkTestReset.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.adsdk.android.ads.rewarded.RewardedAdListener;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.MaxRewardedAdHelper;
import com.adsdk.core.PangleRewardedAdapter;
import com.adsdk.testing.SdkTestReset;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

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

/** Rewarded ads (B3) as an app uses them: createAd, setAdListener, loadAd, showAd, destroyAd. */
@RunWith(RobolectricTestRunner.class)
public class RewardedTest {
    private static final String P = "main_rv";
    /**
     * Expected order for a normal show; "reward 1" is the label and amount of the reward the ad
     * gives.
     */
    private static final List<String> SHOWN = Arrays.asList("loaded", "displayed", "reward 1", "closed");
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private OxRewardedAdHelper helper;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        // Clears the MaxRewardedAdHelper instance so each test gets a fresh one.
        SdkTestReset.clearInstance(MaxRewardedAdHelper.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestReset.goOnline(activity); // for the reload
    }

    @After
    public void tearDown() {
        if (helper != null) {
            helper.destroyAd();
        }
        SdkTestReset.resetAll();
    }

    /** The app's remote-config fetch, the SDK's start on the platform, then createAd. */
    private OxRewardedAdHelper start(int platform, String... config) {
        // Config is forwarded as key, value pairs; the first pair maps P to its unit ids.
        SdkTestReset.start(activity, platform, config);
        helper = OxRewardedAdHelper.createAd(activity, P);
        helper.setAdListener(new RewardedAdListener() {
            @Override public void onAdLoaded() { heard.add("loaded"); }
            // ids lists the units that failed, e.g. "[rv-a, rv-b]".
            @Override public void onAdLoadFailed(String ids, String error) { heard.add("loadFailed " + ids); }
            @Override public void onAdDisplayed() { heard.add("displayed"); }
            @Override public void onAdDisplayFailed(String id, String error) { heard.add("displayFailed " + error); }
            @Override public void onAdClosed() { heard.add("closed"); }
            // Rewards are heard as label then amount, e.g. "coins 5".
            @Override public void onUserRewarded(AdReward r) { heard.add(r.getLabel() + " " + r.getAmount()); }
        });
        return helper;
    }

    /** A close starts the next load: the events after it are not read. */
    private void showAndClose(List<String> expected) throws InterruptedException {
        // showAd needs a loaded ad, so readiness is awaited first. Only the prefix up to the
        // expected length is compared.
        await(() -> helper.isReady());
        helper.showAd("level_end");
        await(() -> heard.contains("closed"));
        assertEquals(expected, heard.subList(0, expected.size()));
    }

    private void assertCreditAndRevenue(double revenue) throws InterruptedException {
        // The credit event and the LTV are polled together. The LTV must equal the single
        // impression's revenue within 1e-9.
        await(() -> FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> e.name.equals("Ad_GottenCredit"))
                && Math.abs(LtvCalculator.getLtv() - revenue) < 1e-9);
    }

    @Test
    public void maxPaysTheRewardAndADestroyedHelperIsNotReturned() throws Exception {
        StandIn.revenue = 0.002;
        start(0, P, "rv-a,rv-b").loadAd();
        showAndClose(SHOWN);
        assertCreditAndRevenue(0.002);

        OxRewardedAdHelper old = helper;
        old.destroyAd();
        // createAd after destroyAd must return a new helper. The new one is kept in helper so
        // tearDown destroys it.
        assertNotSame(old, helper = OxRewardedAdHelper.createAd(activity, P));
    }

    @Test
    public void admobPaysTheRewardItGave() throws Exception {
        StandIn.revenue = 0.003;
        // ca-a gets no fill, so the reward comes from ca-b.
        StandIn.noFill.add("ca-a");
        // The reward type and amount the AdMob ad hands over, expected back as "coins 5".
        GmaStandIn.rewardType = "coins";
        GmaStandIn.rewardAmount = 5;
        start(1, P, "ca-a,ca-b").loadAd();
        showAndClose(Arrays.asList("loaded", "displayed", "coins 5", "closed"));
        assertCreditAndRevenue(0.003);
    }

    @Test
    public void admobHelperDestroyedOnScreenTakesTheClickAndClose() throws Exception {
        // The AdMob ad reports a click as soon as it shows.
        GmaStandIn.clickOnShow = true;
        start(1, P, "ca-a").loadAd();
        await(() -> helper.isReady());
        OxRewardedAdHelper shown = helper;
        // The app leaves its screen, and destroys the helper, once the ad is up.
        shown.setAdListener(new RewardedAdListener() {
            @Override public void onAdDisplayed() { shown.destroyAd(); }
        });
        // The test has no assertions: it passes when the click and close after destroyAd throw
        // nothing.
        shown.showAd("level_end");
        // The click and the close that follow find the ad gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void allUnitsFailReportsOnceThenReloads() throws Exception {
        // Both units get no fill, so the whole load fails.
        StandIn.noFill.addAll(Arrays.asList("rv-a", "rv-b"));
        start(0, P, "rv-a,rv-b").loadAd();
        await(() -> !heard.isEmpty());
        // rv-b fills from the retry on.
        StandIn.noFill.remove("rv-b");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(() -> helper.isReady());
        // By the time the retry makes the helper ready, the app has heard one failure naming both
        // units and nothing more.
        assertEquals(Arrays.asList("loadFailed [rv-a, rv-b]"), heard);
    }

    @Test
    public void showBeforeLoadIsNotReady() {
        start(0, P, "rv-a").showAd("level_end");
        ShadowLooper.idleMainLooper();
        // The failed show starts a reload, which may already be heard.
        assertEquals("displayFailed Ad Not Ready", heard.get(0));
    }

    @Test
    public void pangleStrategyShowsTheCachedPangleAd() throws Exception {
        StandIn.revenue = 0.003;
        // PangleID gives the Pangle app id and the placement's Pangle unit; ShowStrategy names
        // pangle for P.
        start(0, P, "rv-a", "PangleID", "{\"Appid\":\"pangle-app\",\"" + P + "\":\"pangle-rv\"}",
                "ShowStrategy", "{\"" + P + "\":\"pangle\"}").loadAd();
        MaxRewardedAdHelper max = (MaxRewardedAdHelper) helper;
        // Waits until a Max ad is cached and the Pangle helper is ready, so the show has both to
        // choose from.
        await(() -> !max.cacheAds.isEmpty() && max.pangleHelper.isReady());
        // Keeps the Pangle ad so its win price can be read after the show.
        PAGRewardedAd pangle = ((PangleRewardedAdapter) max.pangleHelper.cachedAds.get(0)).rewardedAd;
        showAndClose(SHOWN);
        // The Max ad is still cached, so the show used the Pangle ad.
        assertEquals(1, max.cacheAds.size());
        // The win notice is in the price's unit (per thousand).
        assertEquals(3 * 0.99, pangle.getWinPrice(), 1e-9);
    }

    @Test
    public void refusedShowAtAlternatePlacementShowsTheAlternate() throws Exception {
        // The primary unit never fills.
        StandIn.noFill.add("rv-a");
        // AlternateID maps P to placement level_end with unit alt-a.
        start(0, P, "rv-a", "AlternateID", "{\"" + P + "\":\"level_end:alt-a\"}").loadAd();
        await(() -> !heard.isEmpty());
        // Reports a show refused at level_end before the show at that placement.
        helper.onClientShowingLimitation("level_end", "Frequency capped");
        // No "loaded" is expected because the primary never loaded, yet the alternate displays and
        // rewards.
        showAndClose(Arrays.asList("loadFailed [rv-a]", "displayed", "reward 1", "closed"));
    }

    @Test
    public void reusedExploredTaskSendsTheNewFloor() throws Exception {
        StandIn.revenue = 0.002;
        // The explored unit x-a never fills.
        StandIn.noFill.add("x-a");
        start(0, P, "rv-a", "ExploredConfig", "{\"" + P + "\":\"0:{x-a:0.2}\"}").loadAd();
        // The extra parameter sent with x-a's request is compared as text. At revenue 0.002 it is
        // 2.40, 1200 times the revenue.
        await(() -> "2.40".equals(MaxRewardedAd.getInstance("x-a").getExtraParameter("jC7Fp")));
        // The close reloads the floor at a new revenue, then the explored unit.
        StandIn.revenue = 0.005;
        helper.showAd("level_end");
        // After the reload at revenue 0.005 the parameter becomes 6.00, again 1200 times the
        // revenue.
        await(() -> "6.00".equals(MaxRewardedAd.getInstance("x-a").getExtraParameter("jC7Fp")));
    }
}
