/*
 * Exercises app-open ads through OxOpenAdsHelper on both mediation platforms under Robolectric. It
 * checks listener callbacks, the started helper activity and Firebase Analytics events. Tests
 * build a plain host activity and call start to push remote-config values and start the SDK on
 * platform 0 or 1; platform 0 yields a MaxOpenAdsHelper, as the watchdog test's cast shows. They
 * then drive loadAd and showAd. The shared listener appends each callback to heard so assertions
 * compare the exact order, and tearDown destroys the helper and resets the SDK so no state crosses
 * tests.
 */
package com.adsdk.openads;

import static com.adsdk.testing.SdkTestReset.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.openads.MaxOpenAdsHelper;
import com.adsdk.android.ads.openads.OpenAdsListener;
import com.adsdk.android.ads.openads.OxOpenAdsHelper;
import com.adsdk.core.LtvCalculator;
import com.adsdk.testing.SdkTestReset;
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

/** App-open ads (B7) as an app uses them: createAd, setAdListener, loadAd, showAd, destroyAd. */
@RunWith(RobolectricTestRunner.class)
public class OpenAdsTest {
    private static final String PLACEMENT = "open_main";
    private final List<String> heard = new ArrayList<>();
    /**
     * One listener per test instance writes into heard. Display failures record the error text;
     * load failures record the unit id string.
     */
    private final OpenAdsListener listener = new OpenAdsListener() {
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
        public void onAdClosed() {
            heard.add("closed");
        }
    };
    private Activity activity;
    private OxOpenAdsHelper helper;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (helper != null) {
            helper.destroyAd();
        }
        SdkTestReset.resetAll();
    }

    /** The app's remote-config fetch, the SDK's start on the platform, then createAd. */
    private OxOpenAdsHelper start(int platform, String adUnitIds) {
        // The placement maps to the unit ids given, alongside EventLevel 2.
        SdkTestReset.start(activity, platform, PLACEMENT, adUnitIds, "EventLevel", "2");
        helper = OxOpenAdsHelper.createAd(activity, PLACEMENT);
        helper.setAdListener(listener);
        return helper;
    }

    private static FirebaseAnalytics.LoggedEvent event(String name) {
        // Returns the first logged event with the name, or null. The await conditions treat null
        // as not yet logged.
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            if (name.equals(event.name)) {
                return event;
            }
        }
        return null;
    }

    /** Loads for "cold_start", shows at "launch" and checks what the app heard and what was tracked. */
    private void loadShowAndTrack(int platform, String adUnitId) throws Exception {
        // Revenue each impression reports, expected back as the whole LTV.
        StandIn.revenue = 0.004;
        start(platform, adUnitId).loadAd("cold_start");
        await(() -> heard.contains("loaded"));
        helper.showAd("launch");
        // The show starts FullScreenAdHelperActivity from the host activity, which Robolectric
        // only records.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenAdHelperActivity.class.getName(), started.getComponent().getClassName());
        await(() -> heard.contains("closed"));
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), heard);
        // Tracking is asynchronous, so the close event, the revenue event and the LTV are polled
        // together.
        await(() -> event("Ad_Close") != null && event("Ad_Impression_Revenue") != null
                && Math.abs(LtvCalculator.getLtv() - 0.004) < 1e-9);
        assertEquals("opneAds", event("Ad_Impression").params.getString("AdFormat"));
        // The request event keeps the placement given to loadAd, not the "launch" placement passed
        // to showAd.
        assertEquals("cold_start", event("Ad_Adapter_Request").params.getString("Placement"));
    }

    @Test
    public void maxLoadsShowsAndTracks() throws Exception {
        loadShowAndTrack(0, "open-a");
        // The expected creative id is the unit id with a "creative-" prefix.
        assertEquals("creative-open-a", event("Ad_Adapter_Loaded").params.getString("CreativeId"));
    }

    @Test
    public void admobLoadsShowsAndTracksRevenueUnderTheFormatsKey() throws Exception {
        loadShowAndTrack(1, "ca-open-a");
        // The AdMob revenue event carries the format under the lowercase adformat key.
        assertEquals("opneAds", event("Ad_Impression_Revenue").params.getString("adformat"));
    }

    @Test
    public void showBeforeLoadIsNotReady() {
        // No loadAd is called, so the show must fail at once.
        start(1, "ca-open-a").showAd("launch");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("displayFailed Ad Not Ready"), heard);
        // Null means no activity was started for the failed show.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void admobAdClosedAfterDestroyWhileOnScreen() throws Exception {
        start(1, "ca-open-a").loadAd();
        await(() -> heard.contains("loaded"));
        helper.showAd("launch");
        // Advances 99 ms and runs one more queued task, so the show is under way when destroyAd is
        // called.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).runOneTask();
        helper.destroyAd();
        ShadowLooper.idleMainLooper();
        // After the destroy, the app hears neither the display nor the close.
        assertEquals(Arrays.asList("loaded"), heard);
    }

    @Test
    public void failedLoadReportsOnceThenRetriesWithBackOff() throws Exception {
        StandIn.noFill.add("open-a");
        start(0, "open-a").loadAd();
        await(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("loadFailed [open-a]"), heard);

        // Retries come 2 s, then 4 s later; the app hears no failure again, but hears the load.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
        StandIn.noFill.clear();
        // At 5 s the retry due at 6 s has not run, so clearing the no-fill set has no effect yet.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(helper.isReady());
        // At 6 s the retry runs and fills, and the app hears "loaded".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> helper.isReady());
        assertEquals(Arrays.asList("loadFailed [open-a]", "loaded"), heard);
    }

    @Test
    public void watchdogClosesHelperWhenNothingIsDisplayed() throws Exception {
        start(0, "open-a").loadAd();
        await(() -> heard.contains("loaded"));
        // The ad shows a blank screen: it never reports back.
        ((MaxOpenAdsHelper) helper).appOpenAd.setListener(null);
        helper.showAd("launch");
        // Discards the show's helper-activity start, so the next recorded start is the watchdog's.
        shadowOf(activity).getNextStartedActivity();
        // 10.1 s pass with no report, which lets the watchdog fire.
        ShadowLooper.idleMainLooper(10_100, TimeUnit.MILLISECONDS);

        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenAdHelperActivity.class.getName(), finish.getComponent().getClassName());
        // The is_finish extra tells the helper activity to close itself.
        assertTrue(finish.getBooleanExtra("is_finish", false));
        assertEquals(Arrays.asList("loaded", "displayFailed Ads black screen or white screen, forced to close."), heard);
    }
}
