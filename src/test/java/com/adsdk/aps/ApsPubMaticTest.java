/*
 * Exercises the SDK's Amazon APS manager and its PubMatic bridge, with the activity's manifest
 * meta-data supplying the APS app id, slot ids and formats. One ApsAdCallback appends every
 * success and failure to two lists, which the tests compare after letting the main looper run.
 * SdkTestReset.resetAll runs before and after each test, and debug mode is switched off in
 * teardown, because OxApsAdManager and PubMaticBridge are shared instances whose state would
 * otherwise carry between tests. Several tests edit the meta-data bundle in place before
 * initApsSdk, to show how a missing or unknown entry is refused.
 */
package com.adsdk.aps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.adsdk.core.PubMaticBridge;
import com.adsdk.testing.SdkTestReset;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pubmatic.sdk.common.OpenWrapSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * APS (E1) and PubMatic (E2) as the SDK calls them, with the example app's aps.* meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class ApsPubMaticTest {
    /**
     * The shared manager instance. It is fetched at construction, but the static reset in setUp
     * still applies to it.
     */
    private final OxApsAdManager aps = OxApsAdManager.getInstance();
    private final List<Object> successes = new ArrayList<>();
    private final List<Object> failures = new ArrayList<>();
    /**
     * One callback serves every load in a test, so list order follows the order in which the loads
     * complete.
     */
    private final ApsAdCallback callback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            successes.add(response);
        }

        @Override
        public void onFailure(Object error) {
            failures.add(error);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        OxAdSdkManager.getInstance().enableDebug(false);
        SdkTestReset.resetAll();
    }

    /**
     * Returns the live meta-data bundle from Robolectric's package info. Removing or putting keys
     * changes what the SDK reads on its next lookup.
     */
    private Bundle metaData() {
        return shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void apsStartsAndLoadsTheManifestSlots() {
        // Turning debug on before APS starts already switches on APS logging and test mode, as the
        // next two asserts show.
        OxAdSdkManager.getInstance().enableDebug(true);
        assertTrue(AdRegistration.isLoggingEnabled());
        assertTrue(AdRegistration.isTestMode());

        aps.initApsSdk(activity);
        assertEquals("example-aps-app-id", AdRegistration.getAppId());
        // Three MRAID versions, 1.0 to 3.0, together with the CUSTOM policy, come from
        // initialization.
        assertArrayEquals(new String[]{"1.0", "2.0", "3.0"}, AdRegistration.getMRAIDSupportedVersions());
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.getMRAIDPolicy());

        assertTrue(aps.shouldLoadApsBanner(activity));
        aps.loadApsBannerAd(activity, callback);
        assertTrue(aps.shouldLoadApsInterstitial(activity));
        aps.loadApsInterstitialAd(activity, callback);
        // The loads answer on posted work, so the lists stay empty until the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(), failures);
        assertEquals(2, successes.size());
        // Banner requests are 320x50 on the banner slot. The interstitial request below uses size
        // 0x0.
        assertTrue(successes.get(0).toString().startsWith("DTBAdResponse(320x50 example-aps-banner-slot,"));
        assertTrue(successes.get(1).toString().startsWith("DTBAdResponse(0x0 example-aps-interstitial-slot,"));
    }

    @Test
    public void pubMaticGetsStoreUrlAndTestExtras() {
        PubMaticBridge bridge = PubMaticBridge.getInstance();
        OxAdSdkManager.getInstance().enableDebug(true);
        // Reads the flag after enabling it, so each invoke*Test call below gets true.
        boolean debug = OxAdSdkManager.getInstance().isDebugEnabled();
        // The store URL is the Play store details link built from the app's package name.
        bridge.initAdapter(activity.getApplicationContext());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                OpenWrapSDK.getApplicationInfo().getStoreURL().toString());

        MaxAdView banner = new MaxAdView("banner-unit");
        MaxInterstitialAd interstitial = new MaxInterstitialAd("interstitial-unit");
        MaxRewardedAd rewarded = MaxRewardedAd.getInstance("rewarded-unit");
        bridge.invokeBannerTest(banner, debug);
        bridge.invokeInterstitialTest(interstitial, debug);
        bridge.invokeRewardedTest(rewarded, debug);
        // With debug true, all three formats get both PubMatic extras set to Boolean.TRUE.
        for (Object extra : Arrays.asList(
                banner.getLocalExtraParameter("pm_test_mode"), banner.getLocalExtraParameter("pm_enable_response_debugging"),
                interstitial.getLocalExtraParameter("pm_test_mode"), interstitial.getLocalExtraParameter("pm_enable_response_debugging"),
                rewarded.getLocalExtraParameter("pm_test_mode"), rewarded.getLocalExtraParameter("pm_enable_response_debugging"))) {
            assertEquals(Boolean.TRUE, extra);
        }
    }

    @Test
    public void missingAppIdLeavesApsUnstarted() {
        // Without aps.appid, APS stays uninitialized and no format is offered.
        metaData().remove("aps.appid");
        aps.initApsSdk(activity);
        assertFalse(AdRegistration.isInitialized());
        assertFalse(aps.shouldLoadApsBanner(activity));
    }

    @Test
    public void loadBeforeStartFails() {
        aps.loadApsBannerAd(activity, callback);
        // Advances the main looper clock by 100 ms, so that failures posted with a delay inside
        // that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Loading before APS has started yields exactly one failure, whose error object is null.
        assertEquals(Arrays.asList((Object) null), failures);
        assertTrue(successes.isEmpty());
    }

    @Test
    public void formatWithoutSlotOrWithUnknownStyleIsRefused() {
        // A format with no slot id is refused while the banner, which still has its slot, is
        // allowed.
        metaData().remove("aps.mrec.slotid");
        // Style 3 is unknown. shouldLoad still answers true, but the load fails with a null error.
        metaData().putInt("aps.interstitial.style", 3);
        aps.initApsSdk(activity);
        assertTrue(aps.shouldLoadApsBanner(activity));
        assertFalse(aps.shouldLoadApsMrec(activity));

        assertTrue(aps.shouldLoadApsInterstitial(activity));
        aps.loadApsInterstitialAd(activity, callback);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList((Object) null), failures);
    }
}
