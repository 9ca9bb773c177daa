/*
 * Exercises the SDK's event path end to end on Robolectric. Each test calls AdEventUtil, the SDK
 * manager or a plugin the way the app and the ad helpers do, drains the IO and main loopers with
 * idle, and then reads back what FirebaseAnalytics, Adjust and ThinkingAnalyticsSDK recorded.
 * Remote settings go through remote, which fills FirebaseRemoteConfig.serverValues and runs the
 * SDK's fetch-completed hook, so a test must call it before the calls whose behaviour it should
 * change. The SDK singleton, the discovery and attribution preferences and the recorded events are
 * shared by every test, so they are reset in setUp and again after each test.
 */
package com.adsdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.OxAdjustTokens;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.core.HandlerThreads;
import com.adsdk.core.RemoteConfigReader;
import com.adsdk.oxadjustplugin.OxAdjustPreferenceManager;
import com.adsdk.oxdiscoveryplugin.PrefManager;
import com.adsdk.testing.SdkTestReset;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prilaren.ad.config.OxAdConfig;
import com.prilaren.firebase.plugin.OxFirebasePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import cn.thinkingdata.analytics.h.r.b_2;

/** Events, impression revenue and attribution, through the SDK as the app and the ad helpers call it. */
@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {

    private Activity activity;
    private OxAdSdkManager sdk;

    @Before
    public void setUp() {
        // Clearing everything first means initialize below works on fresh recorders and SDK state,
        // not on what the previous test left behind.
        SdkTestReset.resetAll();
        FirebaseAnalytics.reset();
        Adjust.reset();
        ThinkingAnalyticsSDK.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = OxAdSdkManager.getInstance();
        sdk.initialize(activity, 0, null);
        // The discovery and attribution caches are process-wide: start each test from empty ones.
        PrefManager.INSTANCE.migratePrefIfShould(activity);
        // Zeroing the revenue cache and setting the last IAA time to -1, before any real
        // timestamp, gives the total and top-percent tests a known starting sum; the empty
        // attribution strings make the attribution getters return "" until Adjust answers.
        PrefManager.INSTANCE.setTroasCache001(0f);
        PrefManager.INSTANCE.setIaaLastTime(-1L);
        OxAdjustPreferenceManager prefs = OxAdjustPreferenceManager.getInstance(activity);
        prefs.setNetwork("");
        prefs.setCampaign("");
        prefs.setAdid("");
        // The idle lets initialization finish its posted work; the second FirebaseAnalytics.reset
        // then drops whatever that work logged, so each test counts only its own events.
        idle();
        FirebaseAnalytics.reset();
    }

    @After
    public void drainAndReset() {
        // Resetting again after each test keeps what it left in the shared singletons from
        // reaching a later test in the same process.
        SdkTestReset.resetAll();
    }

    /**
     * Work posted to the IO handler can post back to the main looper and the reverse; three
     * alternating passes drain chains up to that depth, and a deeper chain would leave work unrun
     * and events missing.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(HandlerThreads.getInstance().getIoHandler().getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Takes key, value pairs: an odd count throws ArrayIndexOutOfBoundsException at the last key.
     * Values stay strings and are parsed by the readers, as remoteGettersReadOneStore shows with
     * "1" read as 1 and as 1.0.
     */
    private static void remote(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            FirebaseRemoteConfig.serverValues.put(keyValues[i], keyValues[i + 1]);
        }
        // The callback runs onRemoteConfigFetchCompleted, and idle then lets its effects settle
        // before the caller logs anything.
        FirebaseRemoteConfig.getInstance().fetchAndActivate(() -> OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted());
        idle();
    }

    /**
     * Returns the parameter bundles of every logged event with that name in logging order, so
     * get(0) is the first one sent; an unknown name gives an empty list.
     */
    private static List<Bundle> events(String name) {
        return FirebaseAnalytics.getLoggedEvents().stream().filter(e -> e.name.equals(name))
                .map(e -> e.params).collect(Collectors.toList());
    }

    /**
     * Only the format and the ad unit vary; the placement "main" and the other arguments stay
     * fixed, so tests compare just those fields.
     */
    private static void impression(String format, String adUnitId) {
        AdEventUtil.trackAdImpressionEvent(format, adUnitId, "main", "320x50", "Net", "wf", 1, 20, "cr", 0.001, 7);
    }

    /**
     * Revenue is given in micros: 25_000 becomes 0.025 in the lifetime value and in the revenue
     * events.
     */
    private static void admobRevenue(long micros) {
        AdEventUtil.logAdmobImpressionRevenue("unit-1", "banner", "NetA", new AdValue(3, micros), "main", 7, 8);
    }

    @Test
    public void lifecycleEventIsSentWithItsFieldsAndCounted() {
        impression("banner", "unit-1");
        impression("banner", "unit-1");
        idle();

        // Both calls use the same format and unit, and no deduplication is expected: two events
        // are sent.
        List<Bundle> sent = events("Ad_Impression");
        assertEquals(2, sent.size());
        assertEquals("banner", sent.get(0).getString("AdFormat"));
        assertEquals("unit-1", sent.get(0).getString("AdUnitId"));
        assertEquals("main", sent.get(0).getString("Placement"));
        assertEquals(sdk.getSessionID(), sent.get(0).getLong("Session_ID"));
        // Counters are read by numeric id: 1 counts both impressions, 0 is a known id still at
        // zero, and 42 is unknown, which returns -1 rather than 0.
        assertEquals(2, sdk.getFrequencyOfEvent(1));
        assertEquals(0, sdk.getFrequencyOfEvent(0));
        assertEquals(-1, sdk.getFrequencyOfEvent(42));
    }

    @Test
    public void levelZeroDropsAllButDirectEvents() {
        // With EventLevel 0 the impression is neither sent nor counted, while trackAdEvent still
        // sends consent_gdpr_yes.
        remote("EventLevel", "0");
        impression("banner", "unit-1");
        AdEventUtil.trackAdEvent("consent_gdpr_yes", null);
        idle();

        assertTrue(events("Ad_Impression").isEmpty());
        assertEquals(1, events("consent_gdpr_yes").size());
        assertEquals(0, sdk.getFrequencyOfEvent(1));
    }

    @Test
    public void bannedFormatIsNeitherSentNorCountedButAddsToLtv() {
        // The test expects EventsBanned "4" to cover interstitial but not banner; the banned
        // format's revenue event is suppressed too, yet its 0.5 still goes into the lifetime
        // value.
        remote("EventsBanned", "4");
        impression("interstitial", "unit-2");
        impression("banner", "unit-1");
        AdEventUtil.logPangleImpressionRevenue("unit-2", 0.5, "interstitial", "Pangle", "main", 7, 8);
        idle();

        List<Bundle> sent = events("Ad_Impression");
        assertEquals(1, sent.size());
        assertEquals("banner", sent.get(0).getString("AdFormat"));
        assertEquals(1, sdk.getFrequencyOfEvent(1));
        assertTrue(events("Ad_Impression_Revenue").isEmpty());
        assertEquals(0.5, sdk.getLtAdValue(), 1e-9);
    }

    @Test
    public void admobRevenueReachesLtvFirebaseAndAdjustOnce() {
        // The callback supplies the Adjust event token; without it, as the next test shows, Adjust
        // gets the ad revenue but no event.
        sdk.setAdEventCallback(() -> new OxAdjustTokens.Builder().tokenOfAdImpressionRevenue("tok-rev").build());
        admobRevenue(25_000);
        idle();

        assertEquals(0.025, sdk.getLtAdValue(), 1e-9);
        // The user property is a string with six decimals: 0.025 is stored as "0.025000".
        assertEquals("0.025000", FirebaseAnalytics.getUserProperties().get("lt_ad_value"));
        List<Bundle> revenue = events("Ad_Impression_Revenue");
        assertEquals(1, revenue.size());
        assertEquals(0.025, revenue.get(0).getDouble("value"), 1e-9);
        assertEquals("USD", revenue.get(0).getString("currency"));
        // Besides the SDK's own Ad_Impression_Revenue, Firebase's standard ad_impression event
        // carries the same value and the network name as ad_source.
        List<Bundle> adImpression = events(FirebaseAnalytics.Event.AD_IMPRESSION);
        assertEquals(1, adImpression.size());
        assertEquals(0.025, adImpression.get(0).getDouble("value"), 1e-9);
        assertEquals("NetA", adImpression.get(0).getString("ad_source"));
        assertEquals(1, sdk.getFrequencyOfEvent(5));

        // Adjust receives one event under the callback's token and one ad revenue record with
        // source admob_sdk, with the unit and network copied from the impression.
        assertEquals(1, Adjust.getTrackedEvents().size());
        assertEquals("tok-rev", Adjust.getTrackedEvents().get(0).getToken());
        AdjustAdRevenue adRevenue = Adjust.getTrackedAdRevenues().get(0);
        assertEquals("admob_sdk", adRevenue.getSource());
        assertEquals(0.025, adRevenue.getRevenue(), 1e-9);
        assertEquals("USD", adRevenue.getCurrency());
        assertEquals("NetA", adRevenue.getAdRevenueNetwork());
        assertEquals("unit-1", adRevenue.getAdRevenueUnit());
    }

    @Test
    public void withoutAdEventCallbackAdjustStillGetsTheRevenue() {
        admobRevenue(10_000);
        idle();

        assertTrue(Adjust.getTrackedEvents().isEmpty());
        assertEquals(1, Adjust.getTrackedAdRevenues().size());
    }

    @Test
    public void totalRevenueEventFiresOnceEachTimeItsThresholdIsCrossed() {
        // Three impressions of 0.006 sum to 0.006, 0.012 and 0.018. The single
        // Total_Ads_Revenue_001 event carries 0.012, the sum at the call that passed 0.01, and the
        // third call logs no second one, while each impression still gets its own
        // Ad_Impression_Revenue.
        for (int i = 0; i < 3; i++) {
            AdEventUtil.logPangleImpressionRevenue("unit-1", 0.006, "banner", "Pangle", "main", 7, 8);
        }
        idle();

        List<Bundle> totals = events("Total_Ads_Revenue_001");
        assertEquals(1, totals.size());
        assertEquals(0.012, totals.get(0).getDouble("value"), 1e-6);
        assertEquals(3, events("Ad_Impression_Revenue").size());
    }

    @Test
    public void topPercentEventFiresOncePerDay() {
        // Thresholds are 0.01 for the top-10 event and 5 for the top-20 one. Two impressions of
        // 0.02 reach 0.04: the top-10 event fires once rather than per impression, and 5 is never
        // reached.
        remote("s_ad_top10percent", "0.01", "s_ad_top20percent", "5");
        admobRevenue(20_000);
        admobRevenue(20_000);
        idle();
        assertEquals(1, events("AdLTV_OneDay_Top10Percent").size());
        assertTrue(events("AdLTV_OneDay_Top20Percent").isEmpty());

        // Moving the last IAA time back a day starts a new day: 0.005 alone stays under 0.01, so
        // no event; the second 0.005 brings the day's sum to 0.01, and the event fires again.
        PrefManager.INSTANCE.setIaaLastTime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        admobRevenue(5_000);
        idle();
        assertEquals(1, events("AdLTV_OneDay_Top10Percent").size());
        admobRevenue(5_000);
        idle();
        assertEquals(2, events("AdLTV_OneDay_Top10Percent").size());
    }

    @Test
    public void appEventGetsTheClientFields() {
        // An app event keeps its own parameters and gains the SDK's client fields; Mediation reads
        // 0 because initialize ran with platform 0.
        Bundle params = new Bundle();
        params.putInt("level", 3);
        sdk.trackEvent("level_up", params);
        idle();

        Bundle sent = events("level_up").get(0);
        assertEquals(3, sent.getInt("level"));
        assertTrue(sent.containsKey("IsSdkReady"));
        assertEquals(0, sent.getInt("Mediation"));
        assertTrue(sent.containsKey("NetworkType"));
        assertEquals(sdk.getSessionID(), sent.getLong("Session_ID"));
    }

    @Test
    public void attributionIsCachedFromAdjustAndAdidBecomesUserProperty() {
        // The first reads return the empty values cached in setUp; only after idle do the getters
        // return Adjust's network and campaign.
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Google Ads";
        attribution.campaign = "c1";
        Adjust.setAttribution(attribution);
        Adjust.setAdid("adid-7");
        OxAdjustEventTracker tracker = OxAdjustEventTracker.getInstance();
        assertEquals("", tracker.getNetworkByAttribution());
        assertEquals("", tracker.getAdidByAttribution());
        tracker.getCampaignByAttribution();
        idle();

        assertEquals("Google Ads", tracker.getNetworkByAttribution());
        assertEquals("c1", tracker.getCampaignByAttribution());
        // The adid reaches Firebase on the next revenue event, as the user property adjust_id.
        admobRevenue(1_000);
        idle();
        assertEquals("adid-7", FirebaseAnalytics.getUserProperties().get("adjust_id"));
    }

    @Test
    public void uacSwitchLogsAdImpressionOnlyForGoogleAttribution() {
        // With adsdk_uac_switch on, the standard ad_impression event depends on the cached Adjust
        // network: "Organic" gets only Ad_Impression_Revenue, while "Google Ads UAC" also gets
        // ad_impression.
        remote("adsdk_uac_switch", "true");
        OxAdjustPreferenceManager.getInstance(activity).setNetwork("Organic");
        admobRevenue(1_000);
        idle();
        assertEquals(1, events("Ad_Impression_Revenue").size());
        assertTrue(events(FirebaseAnalytics.Event.AD_IMPRESSION).isEmpty());

        OxAdjustPreferenceManager.getInstance(activity).setNetwork("Google Ads UAC");
        admobRevenue(1_000);
        idle();
        assertEquals(1, events(FirebaseAnalytics.Event.AD_IMPRESSION).size());
    }

    @Test
    public void firebaseIdIsFetchedOnce() {
        // The first call returns "" and the id arrives in the background; after idle fid-1 is
        // cached, so the later change to fid-2 is not seen.
        FirebaseAnalytics.setAppInstanceId("fid-1");
        assertEquals("", OxFirebasePlugin.INSTANCE.getFirebaseId(activity));
        idle();
        FirebaseAnalytics.setAppInstanceId("fid-2");
        assertEquals("fid-1", OxFirebasePlugin.INSTANCE.getFirebaseId(activity));
    }

    @Test
    public void tcfPurposesMapToFirebaseConsent() {
        // Policy version 2 with publisher consent to purposes 1 and 3: the test expects ad storage
        // granted, ad personalization denied and ad user data left unset.
        OxFirebasePlugin.INSTANCE.logTCFConsent(activity, tcString(2, 1, 3));
        Map<ConsentType, ConsentStatus> consent = FirebaseAnalytics.getConsent();
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_STORAGE));
        assertEquals(ConsentStatus.DENIED, consent.get(ConsentType.AD_PERSONALIZATION));
        assertNull(consent.get(ConsentType.AD_USER_DATA));

        // With policy version 4 and purposes 3, 4 and 7, analytics storage and ad user data are
        // expected denied and ad personalization granted, so a later call overwrites the statuses
        // it sets.
        OxFirebasePlugin.INSTANCE.logTCFConsent(activity, tcString(4, 3, 4, 7));
        consent = FirebaseAnalytics.getConsent();
        assertEquals(ConsentStatus.DENIED, consent.get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_PERSONALIZATION));
        assertEquals(ConsentStatus.DENIED, consent.get(ConsentType.AD_USER_DATA));
    }

    @Test
    public void thinkingDataGetsRevenueEventsAndReplaysThemToLaterInstances() {
        // An instance created before logging is switched on records nothing; after
        // setIsLogTaEvent(true) it receives the revenue event, with the ad unit under
        // adUnitIdentifier.
        ThinkingAnalyticsSDK early = new ThinkingAnalyticsSDK("t1", false);
        admobRevenue(1_000);
        idle();
        assertTrue(early.getTrackedEvents().isEmpty());

        sdk.setIsLogTaEvent(true);
        admobRevenue(2_000);
        idle();
        assertEquals(1, early.getTrackedEvents().size());
        assertEquals("Ad_Impression_Revenue", early.getTrackedEvents().get(0).name);
        assertEquals("unit-1", early.getTrackedEvents().get(0).properties.optString("adUnitIdentifier"));

        // late is created only after the revenue event was sent, and the test still expects it to
        // hold an Ad_Impression_Revenue event.
        ThinkingAnalyticsSDK late = new ThinkingAnalyticsSDK("t2", false);
        b_2.a(late);
        assertTrue(late.getTrackedEvents().stream().anyMatch(e -> e.name.equals("Ad_Impression_Revenue")));
    }

    @Test
    public void remoteGettersReadOneStore() {
        // Both values are written once through remote; each reader, whatever class it belongs to,
        // must see them, and a missing key falls back to the default passed in.
        remote("EventLevel", "3", "ad_md_style", "1");
        assertEquals(3, OxAdConfig.INSTANCE.getInt("EventLevel", 1));
        assertEquals(3, OxRemoteConfigHelper.getEventLevel());
        assertEquals(1, RemoteConfigReader.getInstance().getLong("ad_md_style", 0));
        assertEquals(1.0, OxAdConfig.INSTANCE.getDouble("ad_md_style", 0), 0);
        assertEquals("fallback", OxAdConfig.INSTANCE.getRemoteString("missing", "fallback"));
    }

    /** A TCF v2 string whose core segment has the policy version and whose publisher segment consents to the purposes. */
    private static String tcString(int policyVersion, int... pubPurposes) {
        StringBuilder core = new StringBuilder();
        // The core segment is written most significant bit first: a 6-bit version of 2, then 126
        // zero bits for the fields before the policy version.
        bits(core, 2, 6);
        bits(core, 0, 36 + 36 + 12 + 12 + 6 + 12 + 12);
        // The policy version takes 6 bits at offset 132 (6 + 126).
        bits(core, policyVersion, 6);
        // Zero-fills the 121 bits after it, so the core segment carries no consent of its own.
        bits(core, 0, 1 + 1 + 12 + 24 + 24 + 1 + 12 + (16 + 1) * 2 + 12);
        StringBuilder publisher = new StringBuilder();
        // The publisher segment opens with its 3-bit segment type, 3.
        bits(publisher, 3, 3);
        int consent = 0;
        // Purpose p sets bit 24 - p of a 24-bit field, so purpose 1 is the leftmost bit: purposes
        // 1 and 3 give 1 << 23 | 1 << 21, written as 101 followed by 21 zeros.
        for (int purpose : pubPurposes) {
            consent |= 1 << (24 - purpose);
        }
        bits(publisher, consent, 24);
        // Zeros the 30 bits that follow the consent field.
        bits(publisher, 0, 24 + 6);
        // Each segment is padded and encoded on its own, and the two are joined with '.'.
        return base64(core) + "." + base64(publisher);
    }

    private static void bits(StringBuilder out, long value, int width) {
        // Appends width characters, highest bit first: bits(core, 2, 6) appends 000010. Positions
        // 62 and above are always written as 0, so Java's shift count, taken mod 64, cannot repeat
        // low bits in a wide run such as the 126-bit one.
        for (int i = width - 1; i >= 0; i--) {
            out.append(i < 62 && ((value >> i) & 1) == 1 ? '1' : '0');
        }
    }

    private static String base64(StringBuilder bits) {
        // Pads with 0 bits to a whole byte: the 259 core bits become 264, or 33 bytes.
        while (bits.length() % 8 != 0) {
            bits.append('0');
        }
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt reads the 8 characters as 0 to 255, and the cast keeps the low 8 bits, so
            // "11111111" becomes the byte -1.
            bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        // TCF strings use the URL-safe alphabet without '=' padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
