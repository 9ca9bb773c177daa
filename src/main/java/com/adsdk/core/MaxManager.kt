package com.adsdk.core

import android.app.Activity
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * MaxManager
 *
 * The AppLovin side of the consent check:
 *  - `requestConsent` answers whether AppLovin places the user in a GDPR geography. The geography
 *    is known once the AppLovin SDK has started; before that it is unknown and the answer is false.
 *  - `showDialog` shows the SDK's own consent dialog (CustomConsentManager)
 */
class MaxManager {

    fun requestConsent(activity: Activity, listener: ConsentCheckResultListener) {
        val geography = AppLovinSdk.getInstance(activity).configuration.consentFlowUserGeography
        AdLogger.logDebug("MAX consent geography: $geography")
        listener.onConsentCheckResult(geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR)
    }

    /**
     * Shows ConsentDialog when no choice is stored yet, or always if [isForce]. [dismissCallback] is
     * told when the user has chosen and the dialog closes.
     *
     * @return true if the dialog is shown
     */
    fun showDialog(activity: Activity, isForce: Boolean, dismissCallback: ConsentDialogDismissCallback?): Boolean {
        val customConsentManager = CustomConsentManager.getInstance(activity)
        if (!isForce && !customConsentManager.needsConsent()) {
            return false
        }
        customConsentManager.showConsentDialog(activity) {
            dismissCallback?.onConsentDialogDismissed()
        }
        return true
    }
}
