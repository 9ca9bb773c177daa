/*
 * Drives the Smaato AdMob mediation adapter the way the mediation host does: the adapter is
 * created by class name, initialized, and then asked to load interstitial and native ads, and the
 * outcomes are read back from a Host object's ad, error and events fields. StandIn and SmaatoSdk
 * state is reset before and after each test, and teardown also calls the static
 * SMAAdMobAdapter.onDestroy, so no loaded ad carries into the next test. Loads finish on posted
 * work, so each test idles the Robolectric main looper before it asserts. The last test also calls
 * the ad classes' error callbacks directly to pin which AdMob error code each Smaato error
 * becomes.
 */
package com.adsdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.smaato.sdk.adapters.admob.SMAAdMobAdapter;
import com.smaato.sdk.adapters.admob.interstitial.SMAAdMobInterstitialAd;
import com.smaato.sdk.adapters.admob.nativead.SMAAdMobNativeAd;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.nativead.NativeAdError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import standin.StandIn;

/** SMAAdMobAdapter as the mediation host runs it: created by class name, then its Adapter methods. */
@RunWith(RobolectricTestRunner.class)
public class SmaatoAdapterTest {
    /**
     * The Robolectric application context, passed to every configuration and used to build the
     * views for native tracking.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Typed as the AdMob Adapter interface, so the tests reach only what the host can call.
     */
    private Adapter adapter;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        SmaatoSdk.reset();
        // Reflection mirrors how mediation builds the adapter. newInstance throws if the class has
        // no accessible no-argument constructor.
        adapter = (Adapter) Class.forName("com.smaato.sdk.adapters.admob.SMAAdMobAdapter")
                .getDeclaredConstructor().newInstance();
    }

    @After
    public void tearDown() {
        // Static teardown, so an ad left loaded by a failing test cannot fire into the next one.
        SMAAdMobAdapter.onDestroy();
        StandIn.reset();
        SmaatoSdk.reset();
    }

    @Test
    public void initializesAtOnceAndReportsVersions() {
        boolean[] done = {false};
        // The completion callback must run synchronously: done is checked right away, with no
        // looper idle.
        adapter.initialize(context, () -> done[0] = true, Collections.emptyList());
        assertTrue(done[0]);
        assertEquals("23.2.0", adapter.getVersionInfo().toString());
        assertEquals("23.2.0", adapter.getSDKVersionInfo().toString());
    }

    @Test
    public void interstitialStartsSdkShowsAndForwardsUntilDestroyed() {
        Host<MediationInterstitialAd, MediationInterstitialAdCallback> host = new Host<>();
        // The server parameter is a query-style string. adSpaceId picks the space and publisher_v2
        // supplies the publisher id the SDK is started with.
        adapter.loadInterstitialAd(interstitialConfig("adSpaceId=space1&publisher_v2=pub1"), host);
        ShadowLooper.idleMainLooper();
        assertEquals("pub1", SmaatoSdk.getPublisherId());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.ad.showAd(activity);
        ShadowLooper.idleMainLooper();
        // The whole show lifecycle arrives in this order, and each step appears once.
        assertEquals(Arrays.asList("loaded", "opened", "impression", "closed"), host.events);

        Host<MediationInterstitialAd, MediationInterstitialAdCallback> second = new Host<>();
        // A second load that gives only an adSpaceId, made after the first load has already
        // started the SDK.
        adapter.loadInterstitialAd(interstitialConfig("adSpaceId=space2"), second);
        ShadowLooper.idleMainLooper();
        // Destroying between load and show means the later showAd adds no events, so only "loaded"
        // remains for this host.
        SMAAdMobAdapter.onDestroy();
        second.ad.showAd(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("loaded"), second.events);
    }

    @Test
    public void nativeHandsMapperAndReportsImpressionOnceViewsAreTracked() {
        Host<UnifiedNativeAdMapper, MediationNativeAdCallback> host = new Host<>();
        adapter.loadNativeAd(new MediationNativeAdConfiguration(context, Host.parameter("adSpaceId=space3"), false), host);
        ShadowLooper.idleMainLooper();
        UnifiedNativeAdMapper mapper = host.ad;
        // The headline and call to action carry the space id, which shows that this load filled
        // the mapper.
        assertEquals("Title space3", mapper.getHeadline());
        assertEquals("Action space3", mapper.getCallToAction());
        assertEquals(1, mapper.getImages().size());
        // The adapter records impressions itself, which is why "impression" appears only after
        // views are tracked and not at load.
        assertTrue(mapper.getOverrideImpressionRecording());
        assertEquals(Collections.singletonList("loaded"), host.events);

        TextView headline = new TextView(context);
        FrameLayout container = new FrameLayout(context);
        mapper.trackViews(container, Collections.singletonMap("headline", (View) headline), Collections.emptyMap());
        // trackViews is called twice on purpose: the expected list still holds a single
        // "impression".
        mapper.trackViews(container, Collections.singletonMap("headline", (View) headline), Collections.emptyMap());
        ShadowLooper.idleMainLooper();
        // A click on the tracked headline view reaches the host as "clicked".
        headline.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loaded", "impression", "clicked"), host.events);
    }

    @Test
    public void loadFailuresReachHostWithMappedCodes() {
        // Marks the space "empty" so that loads for it fail with no fill.
        StandIn.noFill.add("empty");
        Host<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial = new Host<>();
        adapter.loadInterstitialAd(interstitialConfig("adSpaceId=empty"), interstitial);
        Host<UnifiedNativeAdMapper, MediationNativeAdCallback> nativeHost = new Host<>();
        adapter.loadNativeAd(new MediationNativeAdConfiguration(context, Host.parameter("ADSPACEID=empty"), false), nativeHost);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("failed:3"), interstitial.events);
        assertEquals("com.smaato.android.sdk", interstitial.error.getDomain());
        // Native no fill reports 0, while the interstitial reported 3, matching the tables below.
        assertEquals(Collections.singletonList("failed:0"), nativeHost.events);

        // Interstitial: internal, invalid request, network, no fill, internal (unloaded); native: internal for no fill.
        Host<MediationInterstitialAd, MediationInterstitialAdCallback> table = new Host<>();
        // Built directly, without the adapter, so that its error callback can be driven with each
        // error in turn.
        SMAAdMobInterstitialAd interstitialAd = new SMAAdMobInterstitialAd();
        // loadAd registers table as the callback that the onAdError calls below report to.
        interstitialAd.loadAd("x", "n", table);
        for (InterstitialError error : new InterstitialError[]{InterstitialError.INTERNAL_ERROR, InterstitialError.INVALID_REQUEST,
                InterstitialError.NETWORK_ERROR, InterstitialError.NO_AD_AVAILABLE, InterstitialError.AD_UNLOADED}) {
            interstitialAd.onAdError(null, error);
        }
        // AD_UNLOADED has no code of its own and falls back to 0, like INTERNAL_ERROR.
        assertEquals(Arrays.asList("failed:0", "failed:1", "failed:2", "failed:3", "failed:0"), table.events);

        Host<UnifiedNativeAdMapper, MediationNativeAdCallback> nativeTable = new Host<>();
        SMAAdMobNativeAd nativeAd = new SMAAdMobNativeAd();
        nativeAd.loadAd("x", false, nativeTable);
        for (NativeAdError error : new NativeAdError[]{NativeAdError.INVALID_REQUEST, NativeAdError.NETWORK_ERROR,
                NativeAdError.INTERNAL_ERROR, NativeAdError.NO_AD_AVAILABLE}) {
            nativeAd.onAdFailedToLoad(null, error);
        }
        // INVALID_REQUEST maps to 1 and NETWORK_ERROR to 2. INTERNAL_ERROR and NO_AD_AVAILABLE
        // both map to 0.
        assertEquals(Arrays.asList("failed:1", "failed:2", "failed:0", "failed:0"), nativeTable.events);
    }

    private MediationInterstitialAdConfiguration interstitialConfig(String parameter) {
        return new MediationInterstitialAdConfiguration(context, Host.parameter(parameter), false);
    }
}
