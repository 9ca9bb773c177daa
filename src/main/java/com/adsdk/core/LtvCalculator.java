package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.Locale;

/**
 * The user's lifetime ad value in USD, the sum of every impression's revenue, kept in preferences.
 */
public final class LtvCalculator {

    private static final String PREF_NAME = "PrilaRen_ltv";
    private static final String KEY_LT_AD_VALUE = "lt_ad_value";

    private LtvCalculator() {
    }

    private static SharedPreferences preferences() {
        Context context = OxAdSdkManager.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Adds one impression's revenue and hands the new total to the lt_ad_value user property.
     * Revenue that arrives before the SDK has a context is not kept.
     */
    public static synchronized void addRevenue(double usd) {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            return;
        }
        double ltv = getLtv() + usd;
        preferences.edit().putLong(KEY_LT_AD_VALUE, Double.doubleToRawLongBits(ltv)).apply();
        KeywordsAndUserPropertiesManager.getInstance().setPropLtAdValue(String.format(Locale.US, "%.6f", ltv));
    }

    public static synchronized double getLtv() {
        SharedPreferences preferences = preferences();
        return preferences == null ? 0 : Double.longBitsToDouble(preferences.getLong(KEY_LT_AD_VALUE, 0));
    }

    public static double getLtAdValue() {
        return getLtv();
    }
}
