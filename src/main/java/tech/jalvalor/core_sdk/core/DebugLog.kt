package tech.jalvalor.core_sdk.core

import android.util.Log

internal object DebugLog {
    /** Logs message under tag, at debug level. */
    fun log(message: String, tag: String) {
        Log.d(tag, message)
    }
}
