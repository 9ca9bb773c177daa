/*
 * Calls onConnected once the device has network access. The constructor either calls it right away
 * or registers a callback for internet-capable networks. The companion's stopMonitoring lets
 * outside code, given an instance, run the private check that unregisters that callback and fires
 * onConnected.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * 1. If network is already available executes onConnected in init
 * 2. Otherwise monitors network connectivity
 * 3. stopMonitoring unregisters the callback and executes onConnected once network is available
*/
internal class NetworkMonitor(
    private val context: Context,
    private val onConnected: () -> Unit
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = ConnectivityCallback(this)
    private val stateListener = NetworkStateListener(this)

    init {
        // Network is already available
        if (NetworkUtils.isNetworkAvailable(context)) {
            // This runs inside the constructor, before the new instance reaches its creator.
            onConnected()
        } else startMonitoring()
    }

    fun startMonitoring() {
        try {
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            // A failure here is only logged, so no callback is registered.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } catch (e: Throwable) {
            DebugLog.log(e.stackTraceToString(), "startMonitoring_EXCEPTION")
        }
    }

    private fun stopMonitoring() {
        // If the network is still unavailable, nothing happens and the callback stays registered,
        // so a later call can try again.
        if (NetworkUtils.isNetworkAvailable(context)) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (e: Throwable) {
                DebugLog.log(e.stackTraceToString(), "stopMonitoring_EXCEPTION")
            }
            // This still runs when unregistering threw, because that exception is only logged.
            onConnected()
        }
    }

    companion object {
        fun stopMonitoring(networkMonitor: NetworkMonitor) {
            networkMonitor.stopMonitoring()
        }
    }
}
