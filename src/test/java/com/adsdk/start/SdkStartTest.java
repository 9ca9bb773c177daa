/*
 * Checks OxAdSdkManager's start on Max (platform 0) and AdMob (platform 1) under Robolectric. It
 * covers how often the completion callback runs, that settings reach the platform's SDK, that
 * stored keywords survive the start, and that remote config can switch platforms. completions is a
 * one-element array so the start lambdas can count into it. start calls initialize and then drains
 * the main looper, and idleMainAndIo also drains the SDK's IO handler. Each test begins and ends
 * with SdkTestReset.resetAll, so singletons and logged events do not carry over.
 */
package com.adsdk.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.core.HandlerThreads;
import com.adsdk.core.PangleInitializer;
import com.adsdk.testing.SdkTestReset;
import com.applovin.mediation.MaxSegment;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private Activity activity;
    private final int[] completions = new int[1];

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void drainAndReset() {
        SdkTestReset.resetAll();
    }

    private void start(int platform) {
        OxAdSdkManager.getInstance().initialize(activity, platform, () -> completions[0]++);
        // Drains the main looper so callbacks posted during the start have run before the count is
        // read.
        ShadowLooper.idleMainLooper();
    }

    private void idleMainAndIo() {
        // Alternates the IO looper and the main looper three times, so work one posts to the other
        // also runs.
        for (int i = 0; i < 3; i++) {
            shadowOf(HandlerThreads.getInstance().getIoHandler().getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void startsOnMaxAndHandsSettingsToIt() {
        // A fresh PangleInitializer, so isInitialized below reflects this start only.
        SdkTestReset.clearInstance(PangleInitializer.class);
        // The Pangle app id is fetched before the start, so the start can find it.
        FirebaseRemoteConfig.serverValues.put("PangleID", "{\"Appid\":\"pangle-app\"}");
        FirebaseRemoteConfig.getInstance().fetchAndActivate(null);
        ShadowLooper.idleMainLooper();
        start(0);
        idleMainAndIo();

        OxAdSdkManager sdk = OxAdSdkManager.getInstance();
        assertEquals(1, completions[0]);
        assertTrue(sdk.isSdkInitialed());
        AppLovinSdk appLovin = AppLovinSdk.getInstance(activity);
        // The key comes from the manifest's max.sdk.key metadata, which the last test removes.
        assertEquals("example-max-sdk-key", appLovin.getInitializationConfiguration().getSdkKey());
        assertTrue(PangleInitializer.getInstance().isInitialized());
        // Init_Sdk must carry Install_Days.
        assertTrue(FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> e.name.equals("Init_Sdk")
                && e.params.containsKey("Install_Days")));

        // Each setter is checked below against the AppLovin settings or privacy state it writes
        // to.
        sdk.setMute(activity, true);
        sdk.setUserId(activity, "user-1");
        sdk.setExtraParameter(activity, "key", "value");
        sdk.setHasUserConsent(true, activity);
        sdk.showMediationDebugger(activity);
        AppLovinSdkSettings settings = appLovin.getSettings();
        assertTrue(settings.isMuted());
        assertEquals("user-1", settings.getUserIdentifier());
        assertEquals("value", settings.getExtraParameters().get("key"));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(appLovin.isMediationDebuggerShown());
    }

    @Test
    public void storedKeywordsSurviveARestartAndReachTheStartsKeywords() {
        SharedPreferences prefs = activity.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE);
        // last_load_timestamp is stored as a day count: epoch milliseconds divided by 86,400,000.
        prefs.edit().putString("keywords_json", "{\"daily_level\":2,\"deep_user\":true}")
                .putLong("last_load_timestamp", System.currentTimeMillis() / 86_400_000L).commit();
        // Daily level and deep user keywords on.
        SdkTestReset.start(activity, 0, "AllowedKeywordType", "12");

        List<String> segments = new ArrayList<>();
        // Segments are read as key:values strings, e.g. "101:[2]".
        for (MaxSegment segment : AppLovinSdk.getInstance(activity).getInitializationConfiguration()
                .getSegmentCollection().getSegments()) {
            segments.add(segment.getKey() + ":" + segment.getValues());
        }
        // The message lists every segment, so a failure shows what was sent.
        assertTrue(segments.toString(), segments.containsAll(Arrays.asList("101:[2]", "102:[1]")));
        // The start keeps the stored keywords in place.
        assertTrue(prefs.getString("keywords_json", "").contains("\"daily_level\":2"));
    }

    @Test
    public void startsOnAdMobOnce() {
        start(1);

        assertEquals(1, completions[0]);
        assertTrue(OxAdSdkManager.getInstance().isSdkInitialed());
        assertEquals(1, OxAdSdkManager.getInstance().getMediationPlatform(activity));
        OxAdSdkManager.getInstance().setMute(activity, true);
        // On AdMob, setMute reaches the app-muted setting of the Google Mobile Ads SDK.
        assertEquals(Boolean.TRUE, GmaStandIn.appMuted);

        // MobileAds now answers READY at once: a second start hears completion once, not twice.
        OxAdSdkManager.getInstance().initialize(activity, 1, () -> completions[0]++);
        ShadowLooper.idleMainLooper();
        // 2 is one completion per initialize call.
        assertEquals(2, completions[0]);
    }

    @Test
    public void switchesToAdMobByRemoteConfigAndTellsCallbacks() {
        start(0);
        int[] switched = new int[1];
        // The registered callback runs when the fetch completes through
        // onRemoteConfigFetchCompleted.
        OxAdSdkManager.getInstance().addFirebaseCallbacks(() -> switched[0]++);
        // ad_md_style "1" selects platform 1.
        FirebaseRemoteConfig.serverValues.put("ad_md_style", "1");
        FirebaseRemoteConfig.getInstance().fetchAndActivate(OxAdSdkManager.getInstance()::onRemoteConfigFetchCompleted);
        ShadowLooper.idleMainLooper();

        int platform = OxAdSdkManager.getInstance().switchMediationPlatformByRemoteConfig(activity, () -> completions[0]++);
        ShadowLooper.idleMainLooper();

        assertEquals(1, platform);
        assertEquals(1, switched[0]);
        // One completion comes from start(0) and one from the switch.
        assertEquals(2, completions[0]);
        assertEquals(1, OxAdSdkManager.getInstance().getMediationPlatform(activity));
        // A non-null status shows MobileAds was initialized by the switch.
        assertTrue(MobileAds.getInitializationStatus() != null);
    }

    @Test
    public void aSecondStartOnAnotherPlatformAndASwitchToTheRunningOneAreHeard() {
        start(0);
        start(1);
        // A start on a second platform still completes, for a total of 2.
        assertEquals(2, completions[0]);
        assertTrue(MobileAds.getInitializationStatus() != null);

        // Switching to the platform already running still calls back once, bringing the total to
        // 3.
        OxAdSdkManager.getInstance().switchMediationPlatform(activity, 1, () -> completions[0]++);
        ShadowLooper.idleMainLooper();
        assertEquals(3, completions[0]);
    }

    @Test(expected = IllegalStateException.class)
    public void startOnMaxWithoutSdkKeyThrows() {
        // Removes max.sdk.key from the app's manifest metadata, so the Max start has no key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("max.sdk.key");
        // Confirms no earlier start left the SDK started, so the exception comes from this
        // initialize.
        assertFalse(OxAdSdkManager.getInstance().isSdkInitialed());
        OxAdSdkManager.getInstance().initialize(activity, 0, null);
    }
}
