/*
 * Reports whether the device's active network is connected, using the deprecated
 * ConnectivityManager network info.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.net.ConnectivityManager

internal object NetworkUtils {
    /** True while the active network is connected. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service or active network gives false.
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
