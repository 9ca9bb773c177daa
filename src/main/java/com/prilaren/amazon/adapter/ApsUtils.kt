package com.prilaren.amazon.adapter

import android.content.Context
import android.content.pm.PackageManager

object ApsUtils {

    /**
     * Returns the manifest meta-data value under key as aapt stored it: a String for ids, an Int
     * for numeric values such as aps.interstitial.style. Null when the key is absent.
     */
    fun loadDefaultsFromMetadata(context: Context, key: String): Any? {
        return try {
            val info = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            info.metaData?.get(key)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
