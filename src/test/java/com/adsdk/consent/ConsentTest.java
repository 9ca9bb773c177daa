/*
 * Runs the consent flow as an app would: the SDK is started from an activity, OxConsentManager's
 * GDPR check runs, and then the consent dialog is shown and its buttons clicked. UMP status,
 * AppLovin geography and remote-config values are set through static hooks before a check.
 * Outcomes are read from the answers list, stored preferences, AppLovin privacy settings,
 * committed Unity metadata and logged analytics events. The same reset runs before and after every
 * test: it drains the SDK's event thread, then clears singletons and static consent fields by
 * reflection. Analytics events are read only after draining, because they are logged from that
 * thread.
 */
package com.adsdk.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.adsdk.core.ConsentDialog;
import com.adsdk.core.ConsentManager;
import com.adsdk.core.CustomConsentManager;
import com.adsdk.core.HandlerThreads;
import com.adsdk.core.MoreInfoDialog;
import com.adsdk.testing.SdkTestReset;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinStandIn;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UmpStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prilaren.core.R;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Consent jobs as an app runs them: the SDK started from an activity, then OxConsentManager's
 * check and dialog, with the dialogs' buttons clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Each result delivered by the check is appended here. The callback also asserts that it runs
     * on the main looper.
     */
    private final List<Boolean> answers = new ArrayList<>();
    /**
     * Incremented by the dismissal callback that each show call passes in.
     */
    private int dismissals;

    @Before
    @After
    public void reset() throws Exception {
        // Draining first lets events queued by the previous test run before analytics is reset, so
        // they cannot leak into the next test.
        drainEvents();
        SdkTestReset.resetAll();
        UmpStandIn.reset();
        FirebaseAnalytics.reset();
        MetaData.reset();
        // The consent singletons outlive a test too; each test starts as a fresh process would.
        SdkTestReset.clearInstance(CustomConsentManager.class);
        // Clearing the cached preferences makes the next activity load its own.
        setStatic(com.adsdk.android.ads.gdpr.GdprStorage.class, "preferences", null);
        setStatic(ConsentManager.class, "umpManager", null);
        setStatic(ConsentManager.class, "maxManager", null);
        // Both subject flags go back to false, so a previous answer cannot decide the next check.
        setStatic(ConsentManager.class, "subjectToGdpr", false);
        setStatic(ConsentManager.class, "subjectUmpGdpr", false);
    }

    @Test
    public void checkAnswersWhetherSubjectOnceOnMainThread() throws Exception {
        // With UMP saying not required and the MAX geography OTHER, the answer is false.
        UmpStandIn.statusAfterUpdate = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        AppLovinStandIn.geography = AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
        Activity activity = start(0);
        check(activity);
        assertEquals(List.of(false), answers);
        assertFalse(OxConsentManager.getInstance().isSubjectToGDPR());
        assertEquals("false", event("show_sdk_consent_init").getString("isSubjectToGDPR"));

        answers.clear();
        FirebaseAnalytics.reset();
        // Second scenario in the same test: the SDK and analytics are reset, and the geography
        // becomes GDPR.
        SdkTestReset.resetAll();
        AppLovinStandIn.geography = AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
        activity = start(0);
        check(activity);
        assertEquals(List.of(true), answers);
        assertTrue(OxConsentManager.getInstance().isSubjectToGDPR());
        Bundle event = event("show_sdk_consent_init");
        // MAX alone says subject while Google does not, and the combined answer is still true.
        assertEquals("true", event.getString("maxResult"));
        assertEquals("false", event.getString("googleResult"));
        assertEquals("true", event.getString("isSubjectToGDPR"));
    }

    @Test
    public void offMaxTheRemoteGeoConsentAnswersAndAFailedUpdateCountsAsNo() {
        // The UMP update fails. The event records googleResult false, so the failure counts as no.
        UmpStandIn.updateError = new FormError(UmpStandIn.ERROR_INTERNAL, "offline");
        // On platform 1, with no MAX check, remote-config GeoConsent 1 is what makes the answer
        // true.
        FirebaseRemoteConfig.serverValues.put("GeoConsent", "1");
        // Fetches before the SDK starts, so the value is active by the time check runs.
        FirebaseRemoteConfig.getInstance().fetchAndActivate(null);
        Activity activity = start(1);
        check(activity);
        assertEquals(List.of(true), answers);
        Bundle event = event("show_sdk_consent_init");
        assertEquals("false", event.getString("googleResult"));
        assertEquals("1", event.getString("geoConsent"));
    }

    @Test
    public void acceptStoresConsentAndReachesTheNetworks() {
        Activity activity = startAndCheckNotSubject();
        // An unforced show displays the custom dialog because no choice is stored yet.
        assertTrue(show(activity, false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog);
        String text = ((TextView) dialog.findViewById(R.id.prilaren_consent_privacy_content)).getText().toString();
        assertTrue(text, text.startsWith("Example "));

        dialog.findViewById(R.id.prilaren_consent_privacy_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Accept stores 1. The default of -1 would mean nothing was stored.
        assertEquals(1, prefs(activity).getInt("pref_custom_consent_string", -1));
        assertEquals(1, dismissals);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        // The choice also reaches AppLovin privacy settings and the committed Unity "gdpr.consent"
        // metadata.
        assertEquals(true, MetaData.getCommitted().get("gdpr.consent"));
        // event asserts that the named event was logged, so these calls are checks on their own.
        event("click_sdk_consent_save_accept");
        event("consent_gdpr_yes");
    }

    @Test
    public void moreInfoStoresTheChoiceMadeThere() {
        Activity activity = startAndCheckNotSubject();
        show(activity, false);
        // More opens a second dialog without dismissing, so dismissals stays 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.prilaren_consent_privacy_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof MoreInfoDialog);
        assertTrue(more.isShowing());
        assertEquals(0, dismissals);

        // Decline in the more-info dialog stores 0, closes it and fires the dismissal callback
        // once.
        more.findViewById(R.id.prilaren_consent_more_decline).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(more.isShowing());
        assertEquals(0, prefs(activity).getInt("pref_custom_consent_string", -1));
        assertEquals(1, dismissals);
        assertEquals(false, MetaData.getCommitted().get("gdpr.consent"));
    }

    @Test
    public void googleSubjectGetsTheGoogleForm() {
        // With UMP left at its reset status, Google's check answers subject even though the MAX
        // geography is OTHER.
        AppLovinStandIn.geography = AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
        Activity activity = start(0);
        check(activity);
        assertEquals(List.of(true), answers);
        assertTrue(show(activity, false));
        ShadowLooper.idleMainLooper();
        // A Google subject gets the UMP form instead of the SDK's own dialog, so no Dialog is
        // recorded.
        assertEquals(1, UmpStandIn.formsShown);
        assertEquals(1, dismissals);
        assertNull(ShadowDialog.getLatestDialog());
        // Consent now obtained: only a forced request shows the form again.
        assertFalse(show(activity, false));
        assertTrue(show(activity, true));
    }

    @Test
    public void dialogOnlyAfterACheckAndOnlyWithoutAStoredChoiceUnlessForced() {
        Activity activity = start(0);
        // Before any check has run, even a forced show returns false and shows nothing.
        assertFalse(show(activity, true));
        assertNull(ShadowDialog.getLatestDialog());

        UmpStandIn.statusAfterUpdate = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        check(activity);
        // A stored 0 or 1 both count as a choice and block an unforced show.
        prefs(activity).edit().putInt("pref_custom_consent_string", 0).apply();
        assertFalse(show(activity, false));
        prefs(activity).edit().putInt("pref_custom_consent_string", 1).apply();
        assertFalse(show(activity, false));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(show(activity, true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConsentDialog);
    }

    @Test
    public void remoteConfigChoosesTheGdprTool() {
        Activity activity = startAndCheckNotSubject();
        // GdprTool 1 is expected to be stored as GOOGLE_UMP's value under gdpr_tool in the
        // AdSdkCommon preferences.
        FirebaseRemoteConfig.serverValues.put("GdprTool", "1");
        FirebaseRemoteConfig.getInstance().fetchAndActivate(() -> OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted());
        ShadowLooper.idleMainLooper();
        SharedPreferences common = activity.getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE);
        assertEquals(GDPRTool.GOOGLE_UMP.getValue(), common.getInt("gdpr_tool", -1));
    }

    private Activity start(int platform) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts with a null third argument. Idling lets the startup work posted to the main
        // looper finish.
        OxAdSdkManager.getInstance().initialize(activity, platform, null);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Activity startAndCheckNotSubject() {
        UmpStandIn.statusAfterUpdate = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        Activity activity = start(0);
        check(activity);
        assertEquals(List.of(false), answers);
        return activity;
    }

    private void check(Activity activity) {
        // Runs the check with the MAX tool, then idles so the posted result reaches answers.
        OxConsentManager.getInstance().initialize(activity, GDPRTool.MAX, null, result -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(result);
        });
        ShadowLooper.idleMainLooper();
    }

    private boolean show(Activity activity, boolean isForce) {
        // Returns whether a dialog or form was shown. Each dismissal increments dismissals.
        return OxConsentManager.getInstance().showConsentDialog(activity, isForce, () -> dismissals++);
    }

    private static SharedPreferences prefs(Context context) {
        // The preferences the consent manager reads, so writes here change what the show checks
        // see.
        return CustomConsentManager.getInstance(context).getPrefs();
    }

    /** The last event of that name sent to analytics, after the SDK's event thread has run. */
    private static Bundle event(String name) {
        drainEvents();
        Bundle found = null;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            if (event.name.equals(name)) {
                // Keeps the last match. A null params Bundle becomes an empty one, so callers can
                // still call getString.
                found = event.params == null ? new Bundle() : event.params;
            }
        }
        assertTrue(name + " not sent", found != null);
        return found;
    }

    /** Lets the SDK's event thread run what was posted to it so far. */
    private static void drainEvents() {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs this after everything already queued on it. Once the latch opens,
        // earlier posts have run, and the 5-second wait fails the test otherwise.
        HandlerThreads.getInstance().getIoHandler().post(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Then lets the main looper run anything the event thread posted back.
        ShadowLooper.idleMainLooper();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField looks only at this class, not its superclasses. The field is static, so
        // set takes a null receiver.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
