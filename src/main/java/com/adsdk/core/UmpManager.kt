package com.adsdk.core

import android.app.Activity
import android.content.Context
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * UmpManager
 *
 * The Google side of the consent check, over the User Messaging Platform:
 *  - `requestConsent` updates the consent information and answers once whether the user is
 *    subject to GDPR (the platform asks, or has asked, this user for consent)
 *  - `showDialog` shows the platform's consent form
 */
class UmpManager {

    private var context: Context? = null

    // The listener of the running request; cleared once it has been answered.
    private var pendingListener: ConsentCheckResultListener? = null

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Updates the consent information for [activity] and tells [listener] exactly once whether
     * the user is subject to GDPR. A failed update answers false.
     */
    fun requestConsent(activity: Activity, listener: ConsentCheckResultListener) {
        context = activity
        pendingListener = listener
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params, {
            answer(isSubject(consentInformation.consentStatus))
        }, { error ->
            AdLogger.logError("UMP consent update failed: ${error.errorCode} ${error.message}")
            answer(false)
        })
    }

    private fun answer(result: Boolean) {
        val listener = pendingListener ?: return
        pendingListener = null
        listener.onConsentCheckResult(result)
    }

    private fun isSubject(status: Int): Boolean =
        status == ConsentInformation.ConsentStatus.REQUIRED || status == ConsentInformation.ConsentStatus.OBTAINED

    /**
     * Clears the state of the last flow; with [clearConsent] also the consent the platform stored.
     */
    fun reset(clearConsent: Boolean) {
        pendingListener = null
        if (clearConsent) {
            context?.let { UserMessagingPlatform.getConsentInformation(it).reset() }
        }
    }

    /**
     * Shows the platform's consent form when consent is still required, or whenever a form is
     * available if [isForce]. [dismissCallback] is told when the form closes.
     *
     * @return true if a form is being shown
     */
    fun showDialog(activity: Activity, isForce: Boolean, dismissCallback: ConsentDialogDismissCallback?): Boolean {
        context = activity
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        if (!consentInformation.isConsentFormAvailable) {
            return false
        }
        if (!isForce && consentInformation.consentStatus != ConsentInformation.ConsentStatus.REQUIRED) {
            return false
        }
        UserMessagingPlatform.loadConsentForm(activity, { form ->
            form.show(activity) { error ->
                if (error != null) {
                    AdLogger.logError("UMP consent form: ${error.errorCode} ${error.message}")
                }
                dismissCallback?.onConsentDialogDismissed()
            }
        }, { error ->
            AdLogger.logError("UMP consent form load failed: ${error.errorCode} ${error.message}")
            dismissCallback?.onConsentDialogDismissed()
        })
        return true
    }
}
