/*
 * Shows a non-cancelable consent prompt whose text includes the app's name, and tracks events for
 * showing it and for each click. Accept stores 1 under pref_custom_consent_string in
 * CustomConsentManager's preferences, which reaches that manager's change listener when it is
 * registered. It then tells the manager the dialog is gone. "More" replaces this dialog with a
 * MoreInfoDialog.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.prilaren.core.R;

public class ConsentDialog extends Dialog {
    /**
     * -1 until a choice is made. Only the accept button sets it, to 1.
     */
    public int choice = -1;

    public ConsentDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AdEventUtil.trackAdEvent("show_sdk_consent_privacy", null);

        setContentView(R.layout.prilaren_consent_privacy_fragment);

        // Back presses and outside touches are ignored, so a button is the only way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        String defaultAppName = context.getString(R.string.prilaren_consent_privacy_app_name_default);
        String appName = AppUtils.getAppName(context);
        // The default name is used when the app name is null or empty.
        if (TextUtils.isEmpty(appName)) {
            appName = defaultAppName;
        }

        AppCompatTextView currentContent = findViewById(R.id.prilaren_consent_privacy_content);
        currentContent.setText(String.format(context.getString(R.string.prilaren_consent_privacy_content), appName));

        findViewById(R.id.prilaren_consent_privacy_accept).setOnClickListener(view -> {
            AdEventUtil.trackAdEvent("click_sdk_consent_save_accept", null);
            choice = 1;
            saveConsentChoice(choice);
            // Only the accept path calls handleDialogDismiss. The more path leaves the manager's
            // dialogShowing true while MoreInfoDialog is up.
            CustomConsentManager.getInstance(context).handleDialogDismiss();
            dismiss();
        });

        findViewById(R.id.prilaren_consent_privacy_more).setOnClickListener(view -> {
            AdEventUtil.trackAdEvent("click_sdk_consent_more", null);
            MoreInfoDialog dialog = new MoreInfoDialog(context);
            dialog.show();
            dismiss();
        });

    }
    
    public final void saveConsentChoice(int choice) {
        // Any choice other than 1 is tracked as a no.
        if (choice == 1) {
            AdEventUtil.trackAdEvent("consent_gdpr_yes", null);
        } else {
            AdEventUtil.trackAdEvent("consent_gdpr_no", null);
        }
        SharedPreferences preferences = CustomConsentManager.getInstance(getContext()).getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            int oldPref = preferences.getInt("pref_custom_consent_string", -1);

            if ((oldPref == -1) && (choice == -1)) {
                editor.remove("pref_custom_consent_string").apply();
            }

            // This stored value is what needsConsent and the manager's change listener read.
            editor.putInt("pref_custom_consent_string", choice).apply();
        }
    }
}
