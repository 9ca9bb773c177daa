/*
 * Checks that NetworkMonitor runs its action once the device is online. If a network is already
 * active, the action runs at once. Otherwise the action runs through a ConnectivityManager
 * callback, which the monitor unregisters after the run. The action only bumps runs, so each
 * assertion counts how often it fired.
 */
package tech.jalvalor.core_sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    private Context context;
    private ConnectivityManager connectivityManager;
    private ShadowConnectivityManager shadowConnectivity;
    private int runs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowConnectivity = shadowOf(connectivityManager);
    }

    private void monitor() {
        new NetworkMonitor(context, () -> {
            runs++;
            return Unit.INSTANCE;
        });
    }

    @Test
    public void runsOnceWhenTheNetworkComesUp() {
        NetworkInfo up = connectivityManager.getActiveNetworkInfo();
        // Robolectric starts with an active network, and clearing it makes the constructor
        // register a callback instead of running the action.
        shadowConnectivity.setActiveNetworkInfo(null);
        monitor();
        assertEquals(0, runs);
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowConnectivity.getNetworkCallbacks().iterator().next();

        // The network is built with the type of the saved info, which is restored as active below.
        Network network = ShadowNetwork.newInstance(up.getType());

        // A network that is not yet the active one changes nothing.
        callback.onAvailable(network);
        assertEquals(0, runs);
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());

        shadowConnectivity.setActiveNetworkInfo(up);
        callback.onAvailable(network);

        assertEquals(1, runs);
        // Once the action has run, the monitor has removed its callback.
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void runsAtOnceWithoutMonitoringWhenTheNetworkIsUp() {
        // The default active network is up, so the action runs inside the constructor and no
        // callback is ever registered.
        monitor();

        assertEquals(1, runs);
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
    }
}
