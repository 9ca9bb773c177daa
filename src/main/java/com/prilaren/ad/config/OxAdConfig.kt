/*
 * Gives typed, read-only access to ad-related remote config values. Each getter asks the default
 * remote config of the OxRemoteConfig singleton and passes the caller's key and default through
 * unchanged.
 */
package com.prilaren.ad.config

//广告相关的 remoteconfig 管理
object OxAdConfig {

    fun getBool(key: String, defaultValue: Boolean): Boolean {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getBool(key, defaultValue)
    }

    fun getDouble(key: String, defaultValue: Double): Double {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getDouble(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getInt(key, defaultValue)
    }

    fun getString(key: String, defaultValue: String?): String {
        return OxRemoteConfig.getInstance().defaultRemoteConfig().getString(key, defaultValue)
    }


    /**
     * Does the same lookup as getString with the same arguments; only the parameter name differs.
     */
    fun getRemoteString(key: String, fallback: String?): String {
        return OxRemoteConfig.getInstance()
            .defaultRemoteConfig().getString(key, fallback)
    }


}
