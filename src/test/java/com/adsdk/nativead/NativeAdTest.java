/*
 * Drives OxNativeAdHelper as an app does. start creates the helper for PLACEMENT, binds the banner
 * layout's icon, headline, body and action views, sets the listener and loads, so tests only wait
 * and show. Callbacks are recorded as bare strings in heard, the FirebaseAnalytics log is searched
 * by event name, and showAndClick checks the views filled into the container together with the
 * click tracking. Unlike interstitials, each failing native unit reports its own loadFailed, and
 * the retry tests move the main looper's clock on to reach the back-off.
 */
package com.adsdk.nativead;

import static com.adsdk.testing.SdkTestReset.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.adsdk.core.LtvCalculator;
import com.adsdk.testing.SdkTestReset;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prilaren.core.R;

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

/** Native ads (B6) as an app uses them: createAd, setViewBinder, setAdListener, loadAd, showAd, hidAd. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Used both as the helper's name and as the config key for its ad units.
     */
    private static final String PLACEMENT = "home_native";
    private final List<String> heard = new ArrayList<>();
    private final NativeAdListener listener = new NativeAdListener() {
        @Override
        public void onAdLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, String error) {
            heard.add("loadFailed");
        }

        @Override
        public void onAdDisplayed() {
            heard.add("displayed");
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }
    };
    private FrameLayout container;
    private OxNativeAdHelper helper;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        SdkTestReset.goOnline(activity);
    }

    @After
    public void drainAndReset() {
        SdkTestReset.resetAll();
    }

    private OxNativeAdHelper start(int platform, String... config) {
        // The container's context is the activity from setUp, so the helper and the shown views
        // share it.
        Activity activity = (Activity) container.getContext();
        SdkTestReset.start(activity, platform, config);
        helper = OxNativeAdHelper.createAd(activity, PLACEMENT);
        // The binder maps the layout's view ids; without one, a loaded ad adds nothing to the
        // container, as maxLoadWithoutViewBinderIsNotShown checks.
        helper.setViewBinder(new ViewBinder.Builder().setLayoutId(R.layout.layout_native_banner_ad)
                .setIconId(R.id.ad_icon).setTitleId(R.id.ad_headline).setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action).build());
        helper.setAdListener(listener);
        helper.loadAd();
        return helper;
    }

    /**
     * Returns the first logged event with that name, or null if none was logged, which the await
     * conditions read as not yet.
     */
    private static FirebaseAnalytics.LoggedEvent event(String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    /** Shows into the container and checks the filled views, then clicks the call to action. */
    private View showAndClick(String title, String action, double revenue) throws InterruptedException {
        // The ad inflates one child into the container, with headline and action text from the
        // loaded unit and an icon drawable set.
        helper.showAd(container, "home");
        ShadowLooper.idleMainLooper();
        assertEquals(1, container.getChildCount());
        assertEquals(title, ((TextView) container.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(action, ((TextView) container.findViewById(R.id.ad_action)).getText().toString());
        assertNotNull(((ImageView) container.findViewById(R.id.ad_icon)).getDrawable());
        // The click on the action view must produce the clicked callback and an Ad_Click event,
        // and by then the lifetime value must equal this ad's revenue.
        container.findViewById(R.id.ad_action).performClick();
        await(() -> heard.contains("clicked") && event("Ad_Click") != null
                && Math.abs(LtvCalculator.getLtv() - revenue) < 1e-9);
        return container.getChildAt(0);
    }

    @Test
    public void maxLoadsAndShowsIntoTheAppLayout() throws Exception {
        StandIn.revenue = 0.002;
        // EventLevel 2 lets Ad_Adapter_Loaded through, with a CreativeId from the filled unit; the
        // helper's highest price equals the 0.002 revenue.
        start(0, PLACEMENT, "nat-a", "EventLevel", "2");
        await(() -> heard.contains("loaded") && event("Ad_Adapter_Loaded") != null);
        assertEquals("creative-nat-a", event("Ad_Adapter_Loaded").params.getString("CreativeId"));
        assertEquals(0.002, helper.getHighestPrice(), 1e-9);
        showAndClick("Title nat-a", "Action nat-a", 0.002);
        assertEquals(Arrays.asList("loaded", "displayed", "clicked"), heard);
    }

    @Test
    public void admobWalksTheUnitsShowsAndShowsAgainAfterHide() throws Exception {
        StandIn.revenue = 0.003;
        StandIn.noFill.add("ca-a");
        // ca-a has no fill, so the load moves on to ca-b.
        start(1, PLACEMENT, "ca-a,ca-b");
        await(() -> heard.contains("loaded"));
        assertEquals("ca-b", helper.getAdUnitId());
        View shown = showAndClick("Headline ca-b", "Action ca-b", 0.003);
        assertTrue(heard.contains("displayed") && event("Ad_Impression") != null);

        // The failure of the first unit schedules no reload once the second one filled.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, heard.stream().filter("loaded"::equals).count());

        // hidAd hides the shown view rather than removing it; a second showAd makes the same view
        // visible again instead of inflating a new one.
        helper.hidAd();
        assertEquals(View.GONE, shown.getVisibility());
        helper.showAd(container, "home");
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertSame(shown, container.getChildAt(0));
    }

    @Test
    public void maxLoadWithoutViewBinderIsNotShown() throws Exception {
        Activity activity = (Activity) container.getContext();
        SdkTestReset.start(activity, 0, PLACEMENT, "nat-a");
        helper = OxNativeAdHelper.createAd(activity, PLACEMENT);
        helper.setAdListener(listener);
        helper.loadAd();
        await(() -> heard.contains("loaded"));
        // No binder was set, so the loaded ad is not placed in the container.
        helper.showAd(container);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void failedLoadRetriesAfterBackOffOverAllUnits() throws Exception {
        StandIn.noFill.addAll(Arrays.asList("nat-a", "nat-b"));
        start(0, PLACEMENT, "nat-a,nat-b");
        // One loadFailed per unit, two in all; showing then adds nothing.
        await(() -> heard.size() == 2);
        helper.showAd(container);
        assertEquals(0, container.getChildCount());

        StandIn.noFill.remove("nat-b");
        // The back-off is 2 s: after one second the helper is still not ready, and the second one
        // lets the retry load nat-b.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(helper.isReady());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> helper.isReady());
        assertEquals("nat-b", helper.getAdUnitId());
        assertEquals(Arrays.asList("loadFailed", "loadFailed", "loaded"), heard);
    }

    @Test
    public void failedLoadOfAnotherPlacementKeepsThisRetry() throws Exception {
        StandIn.noFill.addAll(Arrays.asList("nat-a", "nat-b"));
        // Two placements, each with its own failing unit; side_native's helper has no listener, so
        // heard holds only this helper's failure.
        start(0, PLACEMENT, "nat-a", "side_native", "nat-b");
        OxNativeAdHelper other = OxNativeAdHelper.createAd((Activity) container.getContext(), "side_native");
        other.loadAd();
        await(() -> heard.contains("loadFailed"));
        // Runs only tasks already due, leaving both delayed retries queued.
        ShadowLooper.idleMainLooper();

        StandIn.noFill.clear();
        // Both retries fire after 2 s; the other placement's failure must not have replaced this
        // one's retry.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(() -> other.isReady() && helper.isReady());
    }

    @Test
    public void noRetryWhenRemoteConfigTurnsReloadOff() throws Exception {
        StandIn.noFill.add("ca-a");
        // With IsReload_native false there is no retry: ten seconds later, with fill restored, the
        // helper is still not ready.
        start(1, PLACEMENT, "ca-a", "IsReload_native", "false");
        await(() -> !heard.isEmpty());
        StandIn.noFill.clear();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(helper.isReady());
    }
}
