/*
 * Registers one default-network callback with the system ConnectivityManager, and the callback
 * only writes debug log lines. The method is synchronized and guarded by registered, so a repeat
 * call does nothing.
 */
package com.adsdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Follows the default network and logs when the SDK goes on or off line.
 */
public final class ConnectivityEngine {

    private static final ConnectivityEngine instance = new ConnectivityEngine();
    private boolean registered;

    public static ConnectivityEngine getInstance() {
        return instance;
    }

    public synchronized void registerNetworkChangeListener(Context context) {
        if (registered || context == null) {
            return;
        }
        // The service is taken from the application context rather than from the caller's context.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                AdLogger.logDebug("Network available");
            }

            @Override
            public void onLost(Network network) {
                AdLogger.logDebug("Network lost");
            }
        });
        // Set only after registering succeeds, so a call that returned early on a null context or
        // service lets a later call try again.
        registered = true;
    }
}
