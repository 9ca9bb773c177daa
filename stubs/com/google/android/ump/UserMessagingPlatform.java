// Stand-in for the Google User Messaging Platform, not the library: it cannot be had here as a usable jar.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import standin.StandIn;

/**
 * One consent state per process, kept in UmpStandIn. An update answers the status UmpStandIn gives
 * (a new user who has not consented: REQUIRED); a shown form closes at once as if the user chose,
 * leaving the status OBTAINED. Callbacks are posted to the main Looper.
 */
public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        StandIn.post(() -> {
            if (INFORMATION.isConsentFormAvailable()) {
                onSuccess.onConsentFormLoadSuccess(FORM);
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(UmpStandIn.ERROR_INTERNAL, "No available form"));
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static final ConsentInformation INFORMATION = new ConsentInformation() {
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            StandIn.post(() -> {
                if (UmpStandIn.updateError != null) {
                    onFailure.onConsentInfoUpdateFailure(UmpStandIn.updateError);
                    return;
                }
                if (UmpStandIn.status != ConsentStatus.OBTAINED) {
                    UmpStandIn.status = UmpStandIn.statusAfterUpdate;
                }
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() {
            return UmpStandIn.status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return UmpStandIn.status == ConsentStatus.REQUIRED || UmpStandIn.status == ConsentStatus.OBTAINED;
        }

        @Override
        public void reset() {
            UmpStandIn.status = ConsentStatus.UNKNOWN;
        }
    };

    private static final ConsentForm FORM = (activity, listener) -> StandIn.post(() -> {
        UmpStandIn.formsShown++;
        UmpStandIn.status = ConsentInformation.ConsentStatus.OBTAINED;
        listener.onConsentFormDismissed(null);
    });
}
