/*
 * Checks banner and MREC helpers end to end. Remote-config unit lists are set, the SDK is started
 * for platform 0 (MAX views) or 1 (AdMob views), a helper is created by key, loaded and shown into
 * a FrameLayout, and the view placed there is inspected. Both listeners append to one heard list,
 * so assertions pin the exact order of callbacks. StandIn.noFill makes chosen units fail, which
 * moves a helper on to the next unit in a comma-separated list, or to Pangle and native backups.
 * Reset runs before and after each test, and also between scenarios inside one test.
 */
package com.adsdk.banner;

import static com.adsdk.testing.SdkTestReset.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.adsdk.android.ads.banner.BannerAdListener;
import com.adsdk.android.ads.banner.MaxBannerAdHelper;
import com.adsdk.android.ads.banner.OxBannerAdHelper;
import com.adsdk.android.ads.mrec.MrecAdListener;
import com.adsdk.android.ads.mrec.OxMrecAdHelper;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.adsdk.core.LtvCalculator;
import com.adsdk.testing.SdkTestReset;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinStandIn;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

/** Banner (B4) and MREC (B5) ads as an app uses them, read from its container. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Shared by both listeners. Tests that run a second scenario clear it by hand.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Only the banner listener records clicks. The MREC listener has no click method.
     */
    private final BannerAdListener bannerListener = new BannerAdListener() {
        @Override public void onAdLoaded() { heard.add("loaded"); }
        @Override public void onAdDisplayed() { heard.add("displayed"); }
        @Override public void onAdClicked() { heard.add("clicked"); }
        @Override public void onAdExpanded() { heard.add("expanded"); }
        @Override public void onAdCollapsed() { heard.add("collapsed"); }
    };
    private final MrecAdListener mrecListener = new MrecAdListener() {
        @Override public void onAdLoaded() { heard.add("loaded"); }
        @Override public void onAdDisplayed() { heard.add("displayed"); }
        @Override public void onAdExpanded() { heard.add("expanded"); }
        @Override public void onAdCollapsed() { heard.add("collapsed"); }
    };
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // Making the container the content view attaches it, so ads shown into it sit in a live
        // view tree.
        activity.setContentView(container);
    }

    @After
    public void drainAndReset() {
        SdkTestReset.resetAll();
    }

    /**
     * config is passed as key and value pairs, for example "main_mrec", units.
     */
    private void start(int platform, String... config) {
        SdkTestReset.start(activity, platform, config);
    }

    private OxBannerAdHelper banner(int platform, String units, String... config) {
        // The banner unit list goes into remote-config values before the SDK starts, so createAd
        // can read it.
        FirebaseRemoteConfig.serverValues.put("main_banner", units);
        start(platform, config);
        OxBannerAdHelper banner = OxBannerAdHelper.createAd(activity, "main_banner");
        banner.setAdListener(bannerListener);
        return banner;
    }

    private View showMrec(int platform, String units) throws InterruptedException {
        start(platform, "main_mrec", units);
        OxMrecAdHelper mrec = OxMrecAdHelper.createAd(activity, "main_mrec");
        mrec.setAdListener(mrecListener);
        mrec.loadAd();
        // Shows only after the load is ready. Then it waits for "displayed" and returns the first
        // child the helper put in the container.
        await(mrec::isReady);
        mrec.showAd(container, "home");
        await(() -> heard.contains("displayed"));
        return container.getChildAt(0);
    }

    @Test
    public void maxBannerTakesNextUnitWithApsBidAndKeepsRefreshStopped() throws Exception {
        // Each impression reports revenue 0.002, which the LTV check below expects to see exactly.
        StandIn.revenue = 0.002;
        // banner-a fails, so the helper moves on to banner-b and its new MaxAdView.
        StandIn.noFill.add("banner-a");
        AppLovinStandIn.clickOnShow = true;
        // APS is started first, so the shown view carries an amazon_ad_response extra from the APS
        // bid.
        OxApsAdManager.getInstance().initApsSdk(activity);
        OxBannerAdHelper banner = banner(0, "banner-a,banner-b");
        // Refresh is stopped before loadAd. The view that banner-b creates later must still start
        // stopped.
        banner.stopAutoRefresh();
        banner.loadAd();
        await(banner::isReady);
        banner.showAd(container, "home");
        MaxAdView view = (MaxAdView) container.getChildAt(0);
        assertNotNull(view.getLocalExtraParameter("amazon_ad_response"));
        await(() -> heard.contains("collapsed"));
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "expanded", "collapsed"), heard);
        // A single impression at revenue 0.002 leaves LTV at exactly 0.002.
        await(() -> LtvCalculator.getLtv() == 0.002);

        // Stopped before the load: the second unit's new view stays stopped.
        assertFalse(view.isAutoRefreshEnabled());
        banner.startAutoRefresh();
        assertTrue(view.isAutoRefreshEnabled());
        // Hiding sets the view to GONE and also turns its refresh off again.
        banner.hidAd();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.isAutoRefreshEnabled());
    }

    /**
     * The w411dp qualifier gives a 411 dp screen, so the anchored adaptive size is 411x50.
     */
    @Test
    @Config(qualifiers = "w411dp")
    public void admobBannerShowsAnchoredAdaptiveSize() throws Exception {
        StandIn.revenue = 0.003;
        OxBannerAdHelper banner = banner(1, "ca-banner");
        banner.loadAd();
        await(banner::isReady);
        banner.showAd(container);
        assertEquals(new AdSize(411, 50), ((AdView) container.getChildAt(0)).getAdSize());
        await(() -> LtvCalculator.getLtv() == 0.003);
        assertEquals(Arrays.asList("loaded", "displayed"), heard);
    }

    @Test
    public void mrecShowsOnBothPlatforms() throws Exception {
        AppLovinStandIn.clickOnShow = true;
        MaxAdView view = (MaxAdView) showMrec(0, "mrec-a");
        // MAX MREC views are laid out 300 wide.
        assertEquals(300, view.getLayoutParams().width);
        await(() -> heard.contains("collapsed"));
        assertEquals(Arrays.asList("loaded", "displayed", "expanded", "collapsed"), heard);

        // Resets mid-test to run the same flow on platform 1 with an AdMob unit.
        SdkTestReset.resetAll();
        heard.clear();
        assertEquals(AdSize.MEDIUM_RECTANGLE, ((AdView) showMrec(1, "ca-mrec")).getAdSize());
        // AdMob reports only load and display here, with no expand or collapse.
        assertEquals(Arrays.asList("loaded", "displayed"), heard);
    }

    @Test
    public void nextUnitsViewTakesTheShownFailedViewsPlace() throws Exception {
        StandIn.noFill.add("banner-a");
        MaxBannerAdHelper banner = (MaxBannerAdHelper) banner(0, "banner-a,banner-b");
        banner.loadAd();
        // Shows before the load completes, so the first child is the view of the failing unit.
        banner.showAd(container, "home");
        MaxAdView failed = (MaxAdView) container.getChildAt(0);
        await(() -> heard.contains("displayed"));
        // After banner-b fills, its view takes the same container slot and the failed view is
        // destroyed.
        assertSame(banner.adView, container.getChildAt(0));
        assertTrue(failed.isDestroyed());

        for (String units : Arrays.asList("mrec-a,mrec-b", "ca-mrec-a,ca-mrec-b")) {
            SdkTestReset.resetAll();
            heard.clear();
            // The first unit of each pair fails, so the second unit's view must replace it.
            StandIn.noFill.add(units.split(",")[0]);
            // A "ca" prefix marks AdMob units and selects platform 1. Anything else runs on
            // platform 0.
            start(units.startsWith("ca") ? 1 : 0, "main_mrec", units);
            OxMrecAdHelper mrec = OxMrecAdHelper.createAd(activity, "main_mrec");
            mrec.setAdListener(mrecListener);
            mrec.loadAd();
            mrec.showAd(container, "home");
            View failedMrec = container.getChildAt(0);
            await(() -> heard.contains("displayed"));
            assertNotSame(failedMrec, container.getChildAt(0));
            assertTrue(failedMrec instanceof AdView ? ((AdView) failedMrec).isDestroyed()
                    : ((MaxAdView) failedMrec).isDestroyed());
        }
    }

    @Test
    public void backupsCoverFailingMaxByPriceUntilItLoads() throws Exception {
        StandIn.noFill.addAll(Arrays.asList("banner-a", "native-a"));
        StandIn.revenue = 0.003;
        // Native2BannerId names a native backup unit. PangleID is JSON giving the Pangle app id
        // and a Pangle unit for the main_banner key.
        MaxBannerAdHelper max = (MaxBannerAdHelper) banner(0, "banner-a", "Native2BannerId", "native-a",
                "PangleID", "{\"Appid\":\"pangle-app\",\"main_banner\":\"pangle-banner\"}");
        max.loadAd();
        max.showAd(container, "home");
        // MAX fails while shown: the Pangle backup goes in once loaded.
        await(() -> max.backupShowing && container.getChildAt(0) != max.adView);
        PAGBannerAd pangle = max.pangleBannerHelper.pangleBannerAd;
        assertSame(pangle.getBannerView(), container.getChildAt(0));
        // At revenue 0.003, the Pangle win price is expected to be 3 * 0.99 = 2.97.
        assertEquals(3 * 0.99, pangle.getWinPrice(), 1e-9);
        assertEquals("Pangle", max.pangleBannerHelper.getNetworkName());
        await(() -> heard.contains("displayed"));
        ShadowLooper.idleMainLooper();
        // Swapping in the backup still produces only one "displayed" callback, even after the
        // looper drains.
        assertEquals(1, heard.stream().filter("displayed"::equals).count());

        // A pricier native backup loads next and wins the next show.
        StandIn.noFill.remove("native-a");
        // The higher revenue prices the native backup above Pangle, so it wins the next show.
        StandIn.revenue = 0.005;
        max.loadAd();
        await(() -> max.nativeAdHelper.isReady());
        max.showAd(container, "home");
        assertTrue(container.getChildAt(0) instanceof MaxNativeAdView);

        // MAX fills: its view is back and a new native backup loads.
        StandIn.noFill.clear();
        max.loadAd();
        // Once MAX fills, its own view returns and backupShowing clears, while a fresh native
        // backup loads alongside.
        await(() -> max.isReady() && max.nativeAdHelper.isReady());
        assertSame(max.adView, container.getChildAt(0));
        assertFalse(max.backupShowing);
    }

    @Test
    public void destroyRightAfterShowTakesThePangleBackupOut() throws Exception {
        StandIn.noFill.add("banner-a");
        MaxBannerAdHelper max = (MaxBannerAdHelper) banner(0, "banner-a",
                "PangleID", "{\"Appid\":\"pangle-app\",\"main_banner\":\"pangle-banner\"}");
        max.loadAd();
        max.showAd(container, "home");
        await(() -> max.backupShowing && container.getChildAt(0) != max.adView);
        PAGBannerAd pangle = max.pangleBannerHelper.pangleBannerAd;
        // The app leaves the screen in the same turn as a show: the backup's show is still posted.
        max.showAd(container, "home");
        max.destroyAd();
        ShadowLooper.idleMainLooper();
        assertTrue(pangle.isDestroyed());
        assertEquals(0, container.getChildCount());
    }
}
