package tech.jalvalor.core_sdk.core

/** Made by NetworkMonitor for itself; nothing in the tree uses it further. */
internal class NetworkStateListener(val networkMonitor: NetworkMonitor)
