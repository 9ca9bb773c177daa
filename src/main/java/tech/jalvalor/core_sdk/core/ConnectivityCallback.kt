package tech.jalvalor.core_sdk.core

import android.net.ConnectivityManager
import android.net.Network

/** The callback NetworkMonitor registers: a network that comes up ends its monitoring. */
internal class ConnectivityCallback(private val networkMonitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        NetworkMonitor.stopMonitoring(networkMonitor)
    }
}
