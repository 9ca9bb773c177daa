/*
 * Tests the Ogury adapter classes under Robolectric in two ways. The first wires an
 * OguryRewardedAd straight to an OguryRewardedAdCustomEventForwarder that reports to a Host. The
 * second starts OguryMediationAdapter by class name, as the host would. Events reach the Host as
 * strings, and ShadowLooper.idleMainLooper runs posted main-thread work before each check. The
 * last test checks that a no-fill load fails with Google code 3 and how getGoogleErrorCode maps
 * Ogury error codes.
 */
package com.adsdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.ogury.ad.OguryAdError;
import com.ogury.ad.OguryRewardedAd;
import com.ogury.mobileads.OguryRewardedAdCustomEventForwarder;
import com.ogury.mobileads.internal.OguryErrorHandler;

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

/** The Ogury adapter as the host starts it, and its forwarder as the listener of an Ogury rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class OguryForwarderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private OguryRewardedAd ad;
    private OguryRewardedAdCustomEventForwarder forwarder;

    @Before
    @After
    public void reset() {
        StandIn.reset();
    }

    private Host<MediationRewardedAd, MediationRewardedAdCallback> load(String adUnitId) {
        Host<MediationRewardedAd, MediationRewardedAdCallback> host = new Host<>();
        ad = new OguryRewardedAd(activity, adUnitId);
        // The forwarder gets the host and a show action; here that action calls show on the Ogury
        // ad built for this load.
        forwarder = new OguryRewardedAdCustomEventForwarder(host, context -> ad.show());
        // The listener is set before load, so the load result reaches the forwarder and from there
        // the host.
        ad.setListener(forwarder);
        ad.load();
        ShadowLooper.idleMainLooper();
        return host;
    }

    @Test
    public void forwardsLoadShowRewardClickAndShowError() {
        Host<MediationRewardedAd, MediationRewardedAdCallback> host = load("ogury-unit");
        host.ad.showAd(activity);
        ShadowLooper.idleMainLooper();
        // The click is sent to the forwarder directly, so it is recorded after "closed".
        forwarder.onAdClicked(ad);
        assertEquals(Arrays.asList("loaded", "opened", "videoStart", "impression", "reward:reward:1", "closed", "clicked"),
                host.events);

        // Showing the same ad a second time is expected to end with "showFailed:0" as the last
        // event.
        host.ad.showAd(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("showFailed:0", host.events.get(host.events.size() - 1));
    }

    @Test
    public void hostStartsTheAdapterByClassNameAndShowsItsRewardedAd() throws Exception {
        Adapter adapter = (Adapter) Class.forName("com.ogury.mobileads.OguryMediationAdapter")
                .getDeclaredConstructor().newInstance();
        boolean[] started = {false};
        adapter.initialize(activity, () -> started[0] = true, Collections.emptyList());
        assertTrue(started[0]);
        Host<MediationRewardedAd, MediationRewardedAdCallback> host = new Host<>();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, Host.parameter("ogury-unit"), false), host);
        ShadowLooper.idleMainLooper();
        host.ad.showAd(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loaded", "opened", "videoStart", "impression", "reward:reward:1", "closed"),
                host.events);
    }

    @Test
    public void errorsAreMappedAndBeforeLoadFailTheLoad() {
        StandIn.noFill.add("empty");
        Host<MediationRewardedAd, MediationRewardedAdCallback> host = load("empty");
        // The no-fill entry makes the load fail before any ad exists, and the host sees Google's
        // no-fill code 3.
        assertEquals(Collections.singletonList("failed:3"), host.events);
        assertEquals("com.google.ads.mediation.ogury", host.error.getDomain());

        // Network, no fill, invalid request, internal error for the rest.
        int[] codes = {OguryAdError.NO_INTERNET_CONNECTION, OguryAdError.NO_FILL, OguryAdError.INVALID_CONFIGURATION,
                OguryAdError.AD_NOT_AVAILABLE, 999};
        // 999 checks a code outside the listed ones, which maps to 0 just like AD_NOT_AVAILABLE.
        int[] expected = {2, 3, 1, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(expected[i], OguryErrorHandler.INSTANCE.getGoogleErrorCode(codes[i]));
        }
    }
}
