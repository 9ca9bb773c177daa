/*
 * Keeps plugin values in a private SharedPreferences file named AdSdkDiscovery and exposes them as
 * typed properties that read and write straight through. sp is set on the first call to
 * migratePrefIfShould; before that, any property access throws
 * UninitializedPropertyAccessException. On that first call, values are copied once from an older
 * file and the app's default preferences. A persisted flag stops the copy from running again on
 * later launches. Every write uses apply(), so the new value is visible in memory at once while
 * the disk write happens in the background.
 */
package com.adsdk.oxdiscoveryplugin

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * 内部 sp 文件
 */
internal object PrefManager {
    /**
     * 标记是否迁移过
     */
    private const val KEY_IS_PREF_MIGRATED = "is_pref_migrated"

    ///// 广告 value 上报 /////////////////

    private const val KEY_IAA_VALUE = "iaa_value"
    private const val KEY_IAA_LAST_TIME = "iaa_last_time"
    private const val KEY_IAA_LTV_VALUE = "iaa_ltv_value"

    ////// Taichi 存储 troas 计算缓存值 ////////

    private const val KEY_TROAS_CACHE_001 = "troas_cache_001"
    /**
     * Only the 001 and FB caches have an older source to migrate from; the M and N caches start at
     * their getter default.
     */
    private const val KEY_TROAS_CACHE_N = "troas_cache_n"
    private const val KEY_TROAS_CACHE_FB = "troas_cache_fb"
    private const val KEY_TROAS_CACHE_M = "troas_cache_m"

    ////// 默认无效值 ////////

    private const val INVALID_LONG = -9527L
    private const val INVALID_FLOAT = -9527f

    ////// app sp 设置 ////////

    private const val FILE_NAME = "AdSdkDiscovery"
    /**
     * Assigned only once per process, inside migratePrefIfShould.
     */
    private lateinit var sp: SharedPreferences

    private var isPrefMigrated: Boolean
        get() = sp.getBoolean(KEY_IS_PREF_MIGRATED, false)
        set(migrated) {
            sp.edit().putBoolean(KEY_IS_PREF_MIGRATED, migrated).apply()
        }

    /**
     * 是否需要迁移数据
     */
    fun migratePrefIfShould(context: Context) {
        // The isInitialized check makes every later call a no-op, so the context is used only the
        // first time.
        if (!::sp.isInitialized) {
            sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            // 数据迁移
            migratePreferences(context)
        }
    }

    /**
     * Copies each old value only if it is present. Keys with nothing to copy keep the defaults
     * that their getters return.
     */
    private fun migratePreferences(context: Context) {
        if (!isPrefMigrated) {
            val savedPref = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE)

            // 广告价值计算相关保存
            val iaaValue = savedPref.getLong("pref_iaa_value", INVALID_LONG)
            // If pref_iaa_value is absent, getLong returns INVALID_LONG and the copy is skipped,
            // so iaaValue keeps reading 0.
            if (iaaValue != INVALID_LONG) {
                this.iaaValue = iaaValue
            }
            val iaaLastTime = savedPref.getLong("pref_iaa_last_time", INVALID_LONG)
            if (iaaLastTime != INVALID_LONG) {
                this.iaaLastTime = iaaLastTime
            }
            val iaaLtvValueStr = savedPref.getString("pref_iaa_ltv_value", null)
            if (iaaLtvValueStr != null) {
                this.iaaLtvValue = iaaLtvValueStr
            }

            // The troas values come from the app's default preferences file, not from
            // MavlADSDK_sp.
            val savedDefaultPref = PreferenceManager.getDefaultSharedPreferences(context)
            val savedTroas001 = savedDefaultPref.getFloat("pref_TaichiTroasCache", INVALID_FLOAT)
            if (savedTroas001 != INVALID_FLOAT) {
                this.troasCache001 = savedTroas001
            }
            val savedTroasFb = savedDefaultPref.getFloat("pref_TaichiTroasFBCache", INVALID_FLOAT)
            if (savedTroasFb != INVALID_FLOAT) {
                this.troasCacheFB = savedTroasFb
            }

            // The flag is set even when nothing was found to copy, so migration is never retried
            // for this file.
            isPrefMigrated = true
        }
    }

    //////////////// 需要迁移数据的字段 //////////////////
    var iaaValue: Long
        get() = sp.getLong(KEY_IAA_VALUE, 0L)
        set(value) {
            sp.edit().putLong(KEY_IAA_VALUE, value).apply()
        }
    /**
     * Reads -1 when never written, whereas iaaValue reads 0.
     */
    var iaaLastTime: Long
        get() = sp.getLong(KEY_IAA_LAST_TIME, -1L)
        set(value) {
            sp.edit().putLong(KEY_IAA_LAST_TIME, value).apply()
        }
    var iaaLtvValue: String?
        get() = sp.getString(KEY_IAA_LTV_VALUE, null)
        set(value) {
            // A null value removes the key, so the next read returns null. Both branches of the if
            // yield an Editor, so a single apply() commits either one.
            if (value == null) {
                sp.edit().remove(KEY_IAA_LTV_VALUE)
            } else {
                sp.edit().putString(KEY_IAA_LTV_VALUE, value)
            }.apply()
        }

    /**
     * All four troas caches read 0f until written or migrated.
     */
    var troasCache001: Float
        get() = sp.getFloat(KEY_TROAS_CACHE_001, 0f)
        set(value) {
            sp.edit().putFloat(KEY_TROAS_CACHE_001, value).apply()
        }
    var troasCacheFB: Float
        get() = sp.getFloat(KEY_TROAS_CACHE_FB, 0f)
        set(value) {
            sp.edit().putFloat(KEY_TROAS_CACHE_FB, value).apply()
        }
    var troasCacheM: Float
        get() = sp.getFloat(KEY_TROAS_CACHE_M, 0f)
        set(value) {
            sp.edit().putFloat(KEY_TROAS_CACHE_M, value).apply()
        }
    var troasCacheN: Float
        get() = sp.getFloat(KEY_TROAS_CACHE_N, 0f)
        set(value) {
            sp.edit().putFloat(KEY_TROAS_CACHE_N, value).apply()
        }
}
