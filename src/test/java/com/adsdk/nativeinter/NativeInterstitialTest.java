/*
 * Drives the SDK's native interstitial through OxInterstitialAdHelper under Robolectric and checks
 * three things: what the app's listener hears, which views the native screen fills, and what is
 * logged to Firebase Analytics. Each test resets the SDK and builds a plain host activity. It then
 * starts the SDK with remote-config values through load, and records every listener callback as a
 * string in heard, whose order the assertions compare. Robolectric only records started intents,
 * so the test builds OxNativeInterstitialActivity itself from the intent the host activity
 * started.
 */
package com.adsdk.nativeinter;

import static com.adsdk.testing.SdkTestReset.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.NativeInterstitialAdapter;
import com.adsdk.testing.SdkTestReset;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prilaren.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.StandIn;

/** Native ads shown as a full-screen interstitial (B2), through OxInterstitialAdHelper as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterstitialTest {
    private static final String PLACEMENT = "main_inter";
    /**
     * Listener callbacks in arrival order, as plain strings such as "loadFailed [nat-a]". The list
     * belongs to the test instance, so each test starts with it empty.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private OxInterstitialAdHelper helper;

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
        // pendingAd is static, so it outlives the test unless it is cleared here.
        OxNativeInterstitialActivity.pendingAd = null;
        SdkTestReset.resetAll();
    }

    /** Remote config lists the app's unit in Native2InterIds with a style. */
    private void load(String style) throws InterruptedException {
        // The config strings after the platform pair up as keys and values. The placement maps to
        // unit nat-a, Native2InterIds gives nat-a with the style after the colon, and EventLevel
        // is 2.
        SdkTestReset.start(activity, 0, PLACEMENT, "nat-a", "Native2InterIds", "nat-a:" + style, "EventLevel", "2");
        helper = OxInterstitialAdHelper.createAd(activity, PLACEMENT);
        helper.setAdListener(new InterstitialAdListener() {
            @Override public void onAdLoaded() { heard.add("loaded"); }
            @Override public void onAdLoadFailed(String id, String e) { heard.add("loadFailed " + id); }
            @Override public void onAdDisplayed() { heard.add("displayed"); }
            @Override public void onAdDisplayFailed(String id, String e) { heard.add("displayFailed " + e); }
            @Override public void onAdClicked() { heard.add("clicked"); }
            @Override public void onAdClosed() { heard.add("closed"); }
        });
        helper.loadAd();
        // Returns on the first callback, whether load success or failure, so callers must check
        // heard themselves.
        await(() -> !heard.isEmpty());
    }

    private static long count(String event) {
        // Counts logged Firebase events by exact name, giving 0 when none was logged.
        return FirebaseAnalytics.getLoggedEvents().stream().filter(e -> e.name.equals(event)).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeAdShowsFullScreenUntilSkipped() throws Exception {
        // Revenue each impression reports; the LTV check below expects exactly this 0.004 after
        // one ad.
        StandIn.revenue = 0.004;
        load("5");
        helper.showAd("level_end");
        // The latest start: the native screen (over the helper activity).
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The screen is built from the recorded intent, because the start itself runs no activity.
        var screen = Robolectric.buildActivity(OxNativeInterstitialActivity.class, intent).setup();
        var shown = screen.get();
        assertEquals(Arrays.asList("Title nat-a", "Body nat-a", "Action nat-a", "Advertiser nat-a"), Arrays.asList(
                text(shown, R.id.tvTitle), text(shown, R.id.tvDesc), text(shown, R.id.btnCreative), text(shown, R.id.tvAdvertiser)));
        assertNotNull(((ImageView) shown.findViewById(R.id.ivIcon)).getDrawable());
        // Clicking the call-to-action is what the app hears as "clicked".
        shown.findViewById(R.id.btnCreative).performClick();

        // The countdown is no skip control for its first 5 s.
        idleMainLooper(4, SECONDS);
        shown.countdownView.performClick();
        assertFalse(shown.isFinishing());
        // One more second reaches 5 s, after which the same click finishes the screen.
        idleMainLooper(1, SECONDS);
        shown.countdownView.performClick();
        assertTrue(shown.isFinishing());
        // Runs the finishing screen through pause, stop and destroy before the close is awaited.
        screen.pause().stop().destroy();

        // The close, the revenue and the Ad_Close log arrive asynchronously, so all three are
        // polled together. The 1e-9 tolerance absorbs floating-point error in the LTV.
        await(() -> heard.contains("closed") && Math.abs(LtvCalculator.getLtv() - 0.004) < 1e-9
                && count("Ad_Close") > 0);
        // Only the first four entries are compared, leaving any later ones unchecked.
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "closed"), heard.subList(0, 4));
        // The load reached the helper once: no second report was turned away.
        assertEquals(0, count("Listener_Interrupt"));
    }

    @Test
    public void styleChoosesLayout() {
        // An empty style and an unknown one, 7, both map to the base layout, as the paired entries
        // in layouts show.
        String[] styles = {"2", "3", "4", "5", "", "7"};
        int[] layouts = {R.layout.layout_native_interstitial_applovin2, R.layout.layout_native_interstitial_applovin3,
                R.layout.layout_native_interstitial_applovin4, R.layout.layout_native_interstitial_applovin5,
                R.layout.layout_native_interstitial_applovin, R.layout.layout_native_interstitial_applovin};
        for (int i = 0; i < styles.length; i++) {
            // The style string is the assertion message, so a failure names the style that picked
            // the wrong layout.
            assertEquals(styles[i], layouts[i], new NativeInterstitialAdapter("n", activity, null, 0,
                    new HashMap<>(), null, 0, null, styles[i]).viewBinder.getLayoutId());
        }
    }

    @Test
    public void failuresReachTheAppOnce() throws Exception {
        // Unit nat-a gets no fill until the set is cleared.
        StandIn.noFill.add("nat-a");
        SdkTestReset.goOnline(activity);
        load("3");
        // Drains the main looper so that any duplicate failure report would be heard before the
        // check.
        idleMainLooper();
        assertEquals(Arrays.asList("loadFailed [nat-a]"), heard);
        // One retry waits 2 s; a second report of the failure would queue another for 4 s.
        long last = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        // uptimeMillis is the Robolectric clock, so the difference is how far ahead the furthest
        // pending task lies. At most 2000 ms means only the first retry is queued.
        assertTrue(last - SystemClock.uptimeMillis() <= 2000);

        // The retry fills; an activity that can no longer start the screen fails the display.
        StandIn.noFill.clear();
        // Advancing 2 s runs the retry, which now fills.
        idleMainLooper(2, SECONDS);
        await(() -> helper.isReady());
        // Finishing the host activity before showAd makes the helper reject it.
        activity.finish();
        helper.showAd("level_end");
        idleMainLooper();
        // Only the last callback is checked, since the retry's load may also be in heard.
        assertEquals("displayFailed activity is invalid", heard.get(heard.size() - 1));
        assertFalse(heard.contains("displayed"));
    }
}
