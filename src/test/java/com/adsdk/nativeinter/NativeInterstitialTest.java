package com.adsdk.nativeinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.NativeInterstitialAdapter;
import com.adsdk.testing.SdkTestReset;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prilaren.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Native ads shown as a full-screen interstitial (B2), as an app reaches them through OxInterstitialAdHelper. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterstitialTest {
    private static final String PLACEMENT = "main_inter";
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private OxInterstitialAdHelper helper;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        FirebaseAnalytics.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        helper.destroyAd();
        OxNativeInterstitialActivity.pendingAd = null;
        SdkTestReset.resetAll();
    }

    /** Remote config lists the app's unit in Native2InterIds with the style; the app creates and loads. */
    private void load(String style) throws InterruptedException {
        FirebaseRemoteConfig.serverValues.put(PLACEMENT, "nat-a");
        FirebaseRemoteConfig.serverValues.put("Native2InterIds", "nat-a:" + style);
        FirebaseRemoteConfig.getInstance().fetchAndActivate(null);
        OxAdSdkManager.getInstance().initialize(activity, 0, () -> { });
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        ShadowLooper.idleMainLooper();
        helper = OxInterstitialAdHelper.createAd(activity, PLACEMENT);
        helper.setAdListener(new InterstitialAdListener() {
            @Override public void onAdLoaded() { heard.add("loaded"); }
            @Override public void onAdLoadFailed(String adUnitId, String error) { heard.add("loadFailed " + adUnitId); }
            @Override public void onAdDisplayed() { heard.add("displayed"); }
            @Override public void onAdDisplayFailed(String adUnitId, String error) { heard.add("displayFailed " + error); }
            @Override public void onAdClicked() { heard.add("clicked"); }
            @Override public void onAdClosed() { heard.add("closed"); }
        });
        helper.loadAd();
        await(() -> !heard.isEmpty());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static long count(String event) {
        return FirebaseAnalytics.getLoggedEvents().stream().filter(e -> e.name.equals(event)).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeAdShowsFullScreenUntilSkipped() throws Exception {
        StandIn.revenue = 0.004;
        load("5");
        helper.showAd("level_end");
        assertEquals(FullScreenAdHelperActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<OxNativeInterstitialActivity> screen =
                Robolectric.buildActivity(OxNativeInterstitialActivity.class, intent).setup();
        OxNativeInterstitialActivity shown = screen.get();
        assertEquals("Title nat-a", text(shown, R.id.tvTitle));
        assertEquals("Body nat-a", text(shown, R.id.tvDesc));
        assertEquals("Action nat-a", text(shown, R.id.btnCreative));
        assertEquals("Advertiser nat-a", text(shown, R.id.tvAdvertiser));

        // The countdown is no skip control for its first 5 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        shown.countdownView.performClick();
        assertFalse(shown.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown.countdownView.performClick();
        assertTrue(shown.isFinishing());
        screen.pause().stop().destroy();

        await(() -> heard.contains("closed") && Math.abs(LtvCalculator.getLtv() - 0.004) < 1e-9
                && count("Ad_Close") > 0);
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), heard.subList(0, 3));
        // The one load reached the helper once: no second report was turned away.
        assertEquals(0, count("Listener_Interrupt"));
    }

    @Test
    public void styleChoosesLayout() {
        String[] styles = {"2", "3", "4", "5", "", "7"};
        int[] layouts = {R.layout.layout_native_interstitial_applovin2, R.layout.layout_native_interstitial_applovin3,
                R.layout.layout_native_interstitial_applovin4, R.layout.layout_native_interstitial_applovin5,
                R.layout.layout_native_interstitial_applovin, R.layout.layout_native_interstitial_applovin};
        for (int i = 0; i < styles.length; i++) {
            NativeInterstitialAdapter adapter = new NativeInterstitialAdapter("n", activity, null, 0,
                    new HashMap<>(), null, 0, null, styles[i]);
            assertEquals(styles[i], layouts[i], adapter.viewBinder.getLayoutId());
            assertEquals(styles[i], i == 3 ? R.id.tvAdvertiser : 0, adapter.viewBinder.getAdvertiserId());
        }
    }

    @Test
    public void showWithoutLiveActivityFailsDisplay() throws Exception {
        load("2");
        activity.finish();
        helper.showAd("level_end");
        ShadowLooper.idleMainLooper();
        assertEquals("displayFailed activity is invalid", heard.get(heard.size() - 1));
    }

    @Test
    public void noFillIsReportedOnceAndRetriedOnce() throws Exception {
        StandIn.noFill.add("nat-a");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        load("3");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loadFailed [nat-a]"), heard);
        // One retry waits 2 s; a second report of the failure would queue another for 4 s.
        assertEquals(SystemClock.uptimeMillis() + 2000,
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
    }
}
