/*
 * Only the context passed to the first getInstance call builds the instance and loads the three
 * values; later contexts are ignored. Getters return the in-memory copies. Each setter returns
 * early on an equal value; otherwise it updates memory first and then writes asynchronously with
 * apply(). Setters call equals on their argument, so passing null throws a NullPointerException.
 */
package com.adsdk.oxadjustplugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches Adjust attribution network, campaign and adid in memory and mirrors them in the
 * "PrilaRen_Adjust_key_values" preferences.
 */
public class OxAdjustPreferenceManager {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private volatile static OxAdjustPreferenceManager instance;
    private static final String PREF_KEY_ATTRIBUTION_NETWORK = "attribution_network";
    private static final String PREF_KEY_ATTRIBUTION_CAMPAIGN = "attribution_campaign";
    private static final String PREF_KEY_ATTRIBUTION_ADID = "attribution_adid";
    private static final String PREF_NAME_COMMON_KEY_VALUES = "PrilaRen_Adjust_key_values";
    /**
     * Holds the preferences opened from the first context and is used for every later read and
     * write.
     */
    private final SharedPreferences commonKeyValuesSp;


    private String attributionNetwork;
    private String attributionCampaign;
    private String attributionAdid;


    private OxAdjustPreferenceManager(Context context) {
        // Preferences are read once here, so stored values are available before any setter runs.
        commonKeyValuesSp = context.getSharedPreferences(PREF_NAME_COMMON_KEY_VALUES, Context.MODE_PRIVATE);
        readPreferences();
    }

    public static OxAdjustPreferenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OxAdjustPreferenceManager.class) {
                if (instance == null) {
                    instance = new OxAdjustPreferenceManager(context);
                }
            }
        }
        return instance;
    }

    private void readPreferences() {
        // Missing keys default to "", so getters return "" rather than null before any attribution
        // has been stored.
        attributionNetwork = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_NETWORK, "");
        attributionCampaign = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_CAMPAIGN, "");
        attributionAdid = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_ADID, "");
    }

    public void setNetwork(String attributionNetwork) {
        // An unchanged value skips the disk write.
        if (attributionNetwork.equals(this.attributionNetwork)) {
            return;
        }
        this.attributionNetwork = attributionNetwork;
        commonKeyValuesSp.edit()
                .putString(PREF_KEY_ATTRIBUTION_NETWORK, attributionNetwork)
                .apply();
    }

    public String getNetwork() {
        return attributionNetwork;
    }

    public void setCampaign(String attributionCampaign) {
        if (attributionCampaign.equals(this.attributionCampaign)) {
            return;
        }
        this.attributionCampaign = attributionCampaign;
        commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_CAMPAIGN, attributionCampaign).apply();
    }

    public String getCampaign() {
        return attributionCampaign;
    }

    public void setAdid(String attributionAdid) {
        if (attributionAdid.equals(this.attributionAdid)) {
            return;
        }
        this.attributionAdid = attributionAdid;
        commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_ADID, attributionAdid).apply();
    }

    public String getAdid() {
        return attributionAdid;
    }
}
