package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.AdEventUtil
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.gdpr.GDPRTool
import com.adsdk.android.ads.gdpr.GdprStorage
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * ConsentManager
 *
 * High-level facade that:
 *  - Initializes and holds `MaxManager` and `UmpManager`
 *  - Runs both consent flows concurrently and waits for both results
 *  - Aggregates results into a single source of truth: `isSubjectToGDPR`
 *  - Tracks analytics for consent results
 *
 * Callers can use:
 *  - Synchronous API: `startConsentFlow(...)` with callback listener
 */
object ConsentManager {

    /**
     * Analytics: Track initialization duration for the entire consent flow
     */
    private var initStartMillis = 0L

    /**
     * Analytics: UMP-only duration (from flow start to the Google UMP consent result)
     */
    private var umpDurationMillis = 0L

    // Internal manager references
    private var umpManager: UmpManager? = null
    private var maxManager: MaxManager? = null
    private var initStartTime: Long = 0
    var consentSource: String? = null
        private set

    // Global GDPR state visible to the app
    private var subjectToGdpr = false      // true if EITHER manager says subject to GDPR
    /**
     * Always equal to googleResult after a successful flow, because subjectToGdpr is maxResult ||
     * googleResult; it stays false if only Max reported true.
     */
    private var subjectUmpGdpr = false     // equals subjectToGdpr && googleResult

    /**
     * Returns whether either provider reported the user as subject to GDPR.
     */
    fun isSubjectToGDPR(): Boolean = subjectToGdpr

    /**
     * Create both consent managers, replacing any existing ones.
     */
    private fun initManagers() {
        // Each flow replaces both managers, so showConsentDialog always uses the ones from the
        // most recent flow.
        umpManager = UmpManager()
        maxManager = MaxManager()
    }

    // =============================================
    // Public helpers for setup
    // =============================================

    /**
     * Provide an Activity/Application context to the initialized managers.
     * Ensure initManagers() (or a coroutine caller) has been executed before calling this.
     */
    fun setContext(context: Context) {
        // Reaches only the current UmpManager and does nothing before the first flow. The next
        // flow creates a new UmpManager that does not get this context.
        umpManager?.setContext(context)
    }

    // =============================================
    // Synchronous (callback)-based API
    // =============================================

    /**
     * Start the consent flow in a coroutine and deliver the final result via `listener`.
     * This method launches on Dispatchers.Main so UI interactions (e.g., dialogs) are allowed.
     */
    @JvmStatic
    fun startConsentFlow(
        activity: Activity,
        defaultGDPRTool: GDPRTool,
        source: String?,
        listener: ConsentCheckResultListener?
    ) {
        // Each call launches in a new scope on Main, so the listener runs on the main thread.
        // Overlapping calls write the same object fields, and the last to finish wins.
        CoroutineScope(Dispatchers.Main).launch {
            runConsentFlow(activity, defaultGDPRTool, source, listener)
        }
    }

    // =============================================
    // Coroutine-friendly suspending flow
    // =============================================

    /**
     * Execute the full consent flow (init managers, run both providers in parallel,
     * combine results, track analytics, and call back the listener).
     *
     * @param activity Activity used by the providers (for showing dialogs if needed)
     * @param defaultGDPRTool Hint of which tool to prefer (provider-specific)
     * @param source Source of the consent request
     * @param listener Listener invoked once both results are combined (optional)
     */
    private suspend fun runConsentFlow(
        activity: Activity,
        defaultGDPRTool: GDPRTool,
        source: String?,
        listener: ConsentCheckResultListener? = null
    ) {
        initStartMillis = System.currentTimeMillis()
        initStartTime = initStartMillis
        // Storage is initialised before the managers are created and before the providers run.
        GdprStorage.instance.initPreferences(activity)
        consentSource = source
        // 1) Initialize both provider managers
        initManagers()
        // 2) Fetch both consent results concurrently and handle errors / cancellation gracefully
        fetchAndReportConsent(activity, listener)
        // 3) Reset UMP manager state
        umpManager?.reset(false)
    }

    /**
     * Handles concurrent consent fetching with proper error handling
     */
    private suspend fun fetchAndReportConsent(
        activity: Activity,
        listener: ConsentCheckResultListener? = null
    ) = coroutineScope {
        try {
            val (maxResult, googleResult) = requestBothConsentsAsync(activity)
            onConsentResults(maxResult, googleResult, listener)
        } catch (e: Exception) {
            AdLogger.logError("Failed to get consent results: ${e.message}")
            // Any exception from either provider ends here: both flags are cleared, the listener
            // gets false, and no analytics event is sent.
            resetConsentState(listener)
        }
    }

    /**
     * Runs MaxManager and UmpManager concurrently and returns
     * pair(maxResult, googleResult) when both complete.
     */
    private suspend fun requestBothConsentsAsync(activity: Activity): Pair<Boolean, Boolean> = coroutineScope {
        // Start both flows at the same time
        val maxDeferred = async {
            checkMaxConsentAsync(activity).also {
                AdLogger.logDebug("MaxConsentManager result: $it")
            }
        }
        val googleDeferred = async {
            checkGoogleConsentAsync(activity).also {
                // Capture UMP-only duration precisely when its result returns
                umpDurationMillis = System.currentTimeMillis() - initStartTime
                AdLogger.logDebug("GoogleConsentManager result: $it")
            }
        }

        // Wait for both results
        val maxResult = maxDeferred.await()
        // Awaiting Max first adds no delay because both were started before either await. The pair
        // is returned only after the slower provider finishes.
        val googleResult = googleDeferred.await()
        AdLogger.logDebug("Both consent results received - Max: $maxResult, Google: $googleResult")

        Pair(maxResult, googleResult)
    }

    /**
     * Wraps UmpManager.requestConsent callback into coroutine.
     */
    private suspend fun checkGoogleConsentAsync(activity: Activity): Boolean {
        // With no UmpManager this resolves false at once instead of suspending.
        return suspendCancellableCoroutine { continuation ->
            umpManager?.requestConsent(activity, object : ConsentCheckResultListener {
                override fun onConsentCheckResult(result: Boolean) {
                    // The provider must call back exactly once. A second resume throws, and with
                    // no callback the flow stays suspended and the listener is never called.
                    continuation.resume(result)
                }
            }) ?: continuation.resume(false)
        }
    }

    /**
     * Wraps MaxManager.requestConsent callback into a coroutine.
     * If the host app uses a different mediation than Max, derive consent
     * from the geo consent flag of the remote config.
     */
    private suspend fun checkMaxConsentAsync(activity: Activity): Boolean {
        return suspendCancellableCoroutine { continuation ->
            if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
                maxManager?.requestConsent(activity, object : ConsentCheckResultListener {
                    override fun onConsentCheckResult(result: Boolean) {
                        continuation.resume(result)
                    }
                }) ?: continuation.resume(false)
            } else {
                // For non-Max mediation, infer "subject to GDPR" using the geo consent flag.
                val geoConsent = OxRemoteConfigHelper.getGeoConsent()
                // Only exactly 1 counts as subject to GDPR; every other value resolves false.
                if (geoConsent == 1) {
                    // Geo consent applies: subject to GDPR
                    continuation.resume(true)
                } else {
                    // Not applicable
                    continuation.resume(false)
                }
            }
        }
    }

    /**
     * Process the two provider results:
     *  - Combine them to update local GDPR flags
     *  - Track analytics
     *  - Notify the caller if a listener was provided
     */
    private fun onConsentResults(
        maxResult: Boolean,
        googleResult: Boolean,
        listener: ConsentCheckResultListener?
    ) {
        // If either provider says "subject to GDPR", we treat this app session as subject.
        subjectToGdpr = maxResult || googleResult
        // The "UMP" flag must also be attributable to the Google UMP result.
        subjectUmpGdpr = subjectToGdpr && googleResult
        AdLogger.logDebug(
            "Consent results - Max: $maxResult, Google: $googleResult, SubjectToGDPR: $subjectToGdpr, SubjectUMPGDPR: $subjectUmpGdpr"
        )
        // Tracking runs before the listener, so the event is sent even if the listener throws.
        trackConsentEvent(maxResult, googleResult)
        listener?.onConsentCheckResult(subjectToGdpr)
    }

    /**
     * Analytics: Emit a single, standardized "show_sdk_consent_init" event.
     * Include individual provider results, combined "subject" flags, geo-consent, and durations.
     */
    private fun trackConsentEvent(maxResult: Boolean, googleResult: Boolean) {
        val bundle = Bundle()
        // Read again here rather than reused from the Max check, so the event logs the flag value
        // at report time, even on the Max path.
        val geoConsent = OxRemoteConfigHelper.getGeoConsent()
        bundle.putString("maxResult", maxResult.toString())
        bundle.putString("googleResult", googleResult.toString())
        bundle.putString("isSubjectToGDPR", subjectToGdpr.toString())
        bundle.putString("isSubjectUMPGDPR", subjectUmpGdpr.toString())
        bundle.putString("geoConsent", geoConsent.toString())
        // Taken when the event is built, after both providers have finished.
        bundle.putLong("initDuration", System.currentTimeMillis() - initStartMillis)
        bundle.putLong("initUMPDuration", umpDurationMillis)
        AdEventUtil.trackAdEvent("show_sdk_consent_init", bundle)
    }

    /**
     * Reset state on failures and deliver `false` to the listener.
     */
    private fun resetConsentState(listener: ConsentCheckResultListener?) {
        subjectToGdpr = false
        subjectUmpGdpr = false
        listener?.onConsentCheckResult(false)
    }

    /**
     * Show the correct consent dialog based on the "UMP" flag.
     * If UMP says subject-to-GDPR, prefer UMP dialog; otherwise use Max dialog.
     */
    fun showConsentDialog(
        activity: Activity,
        isFirstDialog: Boolean,
        dialogDismissCallback: ConsentDialogDismissCallback?
    ): Boolean {
        // True only when Google reported subject to GDPR. In every other case, including failures,
        // the Max dialog is chosen.
        return if (subjectUmpGdpr) {
            // Returns false when no flow has created the managers yet.
            umpManager?.showDialog(activity, isFirstDialog, dialogDismissCallback) ?: false
        } else {
            maxManager?.showDialog(activity, isFirstDialog, dialogDismissCallback) ?: false
        }
    }
}
