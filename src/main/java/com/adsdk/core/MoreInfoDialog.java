package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;

import com.adsdk.android.ads.events.AdEventUtil;
import com.prilaren.core.R;

/**
 * The consent choices in detail. Like ConsentDialog it cannot be cancelled: it ends when the user
 * agrees (1) or declines (0), and the choice is stored in CustomConsentManager's preferences.
 */
public class MoreInfoDialog extends Dialog {

    public MoreInfoDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prilaren_consent_more_info);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.prilaren_consent_more_agree).setOnClickListener(view -> choose(1));
        findViewById(R.id.prilaren_consent_more_decline).setOnClickListener(view -> choose(0));
    }

    private void choose(int choice) {
        AdEventUtil.trackAdEvent(choice == 1 ? "consent_gdpr_yes" : "consent_gdpr_no", null);
        CustomConsentManager consentManager = CustomConsentManager.getInstance(getContext());
        SharedPreferences preferences = consentManager.getPrefs();
        if (preferences != null) {
            preferences.edit().putInt("pref_custom_consent_string", choice).apply();
        }
        consentManager.handleDialogDismiss();
        dismiss();
    }
}
