// Stand-in for the Google User Messaging Platform, not the library: it cannot be had here as a usable jar.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** error is null when the user closed the form after choosing. */
        void onConsentFormDismissed(FormError error);
    }
}
