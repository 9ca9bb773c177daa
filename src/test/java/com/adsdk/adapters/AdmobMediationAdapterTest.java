/*
 * Robolectric tests drive AdmobMediationAdapter the way a mediation host does: they create it by
 * class name through reflection and then call it only through the Adapter interface. Each load
 * hands in a Host, which records the load result and every later ad event as strings.
 * ShadowLooper.idleMainLooper runs the main-thread work that was posted, so the events are in
 * place before the assertions. The tests check initialization and version parsing. They check that
 * each of the four formats loads with the unit id from the "parameter" bundle and passes on its
 * events in order. They also check that no-fill loads and bad show calls reach the host as errors.
 */
package com.adsdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adsdk.customadapters.admob.admob2admob.AdmobMediationAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAdAssetNames;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import standin.StandIn;

/** AdmobMediationAdapter as the mediation host runs it: created by class name, then its Adapter methods. */
@RunWith(RobolectricTestRunner.class)
public class AdmobMediationAdapterTest {
    /**
     * setup() takes the activity through its creation lifecycle, so it can hold content views and
     * be passed to showAd as a live Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Context context = activity;
    private Adapter adapter;

    @Before
    public void setUp() throws Exception {
        // Reset before and after each test, because tests add to this shared state, as with
        // StandIn.noFill.
        StandIn.reset();
        GmaStandIn.reset();
        // Created by name with the no-arg constructor, as the host does; a renamed class or a
        // constructor that is not public fails every test here.
        adapter = (Adapter) Class.forName("com.adsdk.customadapters.admob.admob2admob.AdmobMediationAdapter")
                .getDeclaredConstructor().newInstance();
    }

    @After
    public void tearDown() {
        StandIn.reset();
        GmaStandIn.reset();
    }

    @Test
    public void initializesAndParsesVersions() {
        boolean[] done = {false};
        // done is checked without idling the looper, so the completion callback must run inside
        // initialize itself.
        adapter.initialize(context, () -> done[0] = true, Collections.emptyList());
        assertTrue(done[0]);
        assertEquals("23.6.0", adapter.getSDKVersionInfo().toString());
        assertEquals("23.6.0", adapter.getVersionInfo().toString());

        // An SDK version string with only two parts, "23.6", makes getVersionInfo return "0.0.0"
        // instead of throwing.
        Adapter malformed = new AdmobMediationAdapter() {
            @Override
            public VersionInfo getSDKVersionInfo() {
                return new VersionInfo(23, 6, 0) {
                    @Override
                    public String toString() {
                        return "23.6";
                    }
                };
            }
        };
        assertEquals("0.0.0", malformed.getVersionInfo().toString());
    }

    @Test
    public void eachFormatIsLoadedThroughItsLoaderAndForwardsEvents() {
        Host<MediationBannerAd, MediationBannerAdCallback> banner = new Host<>();
        // Host.parameter puts the unit id under the "parameter" key; the banner assertion below
        // reads it back as the AdView's unit id.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(context, Host.parameter("banner-unit"), false, AdSize.BANNER), banner);
        Host<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial = new Host<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, Host.parameter("inter-unit"), false), interstitial);
        Host<UnifiedNativeAdMapper, MediationNativeAdCallback> nativeHost = new Host<>();
        adapter.loadNativeAd(new MediationNativeAdConfiguration(context, Host.parameter("native-unit"), false), nativeHost);
        Host<MediationRewardedAd, MediationRewardedAdCallback> rewarded = new Host<>();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, Host.parameter("rewarded-unit"), false), rewarded);
        // Loads complete on the main looper, so the hosts' ad fields are read only after this
        // idle.
        ShadowLooper.idleMainLooper();

        AdView bannerView = (AdView) banner.ad.getView();
        assertEquals("banner-unit", bannerView.getAdUnitId());
        // The banner view goes into the activity before the next idle, and the expected banner
        // events then include an impression.
        activity.setContentView(bannerView);
        assertEquals("Headline native-unit", nativeHost.ad.getHeadline());
        interstitial.ad.showAd(activity);
        rewarded.ad.showAd(activity);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("loaded", "impression"), banner.events);
        assertEquals(Arrays.asList("loaded", "opened", "impression", "closed"), interstitial.events);
        // The reward arrives as type "reward" with amount 1, after the impression and before the
        // close.
        assertEquals(Arrays.asList("loaded", "opened", "videoStart", "impression", "reward:reward:1", "closed"), rewarded.events);

        // The host puts its native view on screen, hands its views to the mapper, and the user taps the headline.
        NativeAdView nativeView = new NativeAdView(activity);
        TextView headline = new TextView(activity);
        nativeView.addView(headline);
        activity.addContentView(nativeView, new ViewGroup.LayoutParams(100, 100));
        nativeHost.ad.trackViews(nativeView, Collections.singletonMap(NativeAdAssetNames.ASSET_HEADLINE, headline),
                Collections.emptyMap());
        // The tap on the headline view registered in trackViews is expected to report one click to
        // the host.
        headline.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loaded", "impression", "clicked"), nativeHost.events);
    }

    @Test
    public void loadAndShowFailuresReachHost() {
        StandIn.noFill.add("empty");
        Host<MediationInterstitialAd, MediationInterstitialAdCallback> empty = new Host<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, Host.parameter("empty"), false), empty);
        Host<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial = new Host<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, Host.parameter("inter-unit"), false), interstitial);
        ShadowLooper.idleMainLooper();
        // 3 is the Mobile Ads no-fill code; the other interstitial, loaded alongside it, still
        // loads normally.
        assertEquals(Collections.singletonList("failed:3"), empty.events);

        // Shown with an application context instead of an Activity, the ad fails with code 1 and
        // opens nothing. The next show from the activity succeeds. A third show of the same ad
        // fails with code 1 again.
        interstitial.ad.showAd(activity.getApplicationContext());
        interstitial.ad.showAd(activity);
        interstitial.ad.showAd(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loaded", "showFailed:1", "opened", "impression", "closed", "showFailed:1"), interstitial.events);
    }
}
