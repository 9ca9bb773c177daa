/*
 * Keeps a singleton copy of attribution and user state (channel, campaign, daily level, deep-user
 * flag), persisted as one JSON string in the "PrilaRen_keywords_and_user_properties" preferences.
 * It turns that state into "type:value" keyword strings for the mediation platform with id 0.
 * initialize loads the JSON once, and each setter and refreshAttribution writes it back only when
 * a value actually changed. configApplovinKeywords refreshes attribution, resets the daily level
 * on a new day, then appends keywords gated by a remote-config bitmask. savePreferences needs the
 * SDK manager's context, so changes made before a context exists stay only in memory.
 */
package com.adsdk.android.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsdk.core.AdLogger;
import com.adsdk.core.AnalyticsRecorder;
import com.adsdk.core.LtvCalculator;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordsAndUserPropertiesManager {

    /**
     * Remote-config UAC campaign value that means no campaign override is set.
     */
    public static final String DEFAULT_UAC_CAMPAIGN = "default_campaign";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public volatile static KeywordsAndUserPropertiesManager instance;
    /**
     * Once true, later initialize calls skip reading preferences.
     */
    public boolean initialized;
    /**
     * Null until loaded or refreshed; after refreshAttribution channel and campaign are never
     * empty, falling back to "unknown".
     */
    public String channel = null;
    public String campaign = null;
    public int dailyLevel = 0;
    public boolean deepUser = false;

    public static KeywordsAndUserPropertiesManager getInstance() {
        if (instance == null) {
            synchronized (KeywordsAndUserPropertiesManager.class) {
                if (instance == null) {
                    instance = new KeywordsAndUserPropertiesManager();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        if (initialized) return;
        // The preference file name must match the one used in savePreferences and resetIfNewDay.
        loadFromPreferences(context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE));
        initialized = true;
    }

    /**
     * Only keys present in the stored JSON overwrite fields, so missing keys keep their current
     * values; on a parse or type error, fields assigned before the failing key keep their new
     * values.
     */
    public final void loadFromPreferences(SharedPreferences sharedPreferences) {
        String keywordsJson = sharedPreferences.getString("keywords_json", null);
        if (!TextUtils.isEmpty(keywordsJson)) {
            AdLogger.logDebug("Applovin Keywords Initialize:" + keywordsJson);
            try {
                JSONObject jsonObject = new JSONObject(keywordsJson);
                if (jsonObject.has("channel"))
                    channel = jsonObject.getString("channel");
                if (jsonObject.has("campaign"))
                    campaign = jsonObject.getString("campaign");
                if (jsonObject.has("daily_level"))
                    dailyLevel = jsonObject.getInt("daily_level");
                if (jsonObject.has("deep_user"))
                    deepUser = jsonObject.getBoolean("deep_user");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null and empty input both become "unknown"; any other text is returned as is.
     */
    public final String valueOrUnknown(String text) {
        if (TextUtils.isEmpty(text))
            return "unknown";
        return text;
    }

    /**
     * 从远程配置或Adjust归因获取渠道和广告系列
     *
     */
    public final void refreshAttribution() {
        // A UAC campaign from remote config wins over Adjust attribution; if neither exists, both
        // values end up "unknown".
        String network;
        String campaign;
        String uacCampaign = OxRemoteConfigHelper.getUacCampaign();
        // For example, a UAC campaign of "abc" gives channel "google" and campaign "abc"; an empty
        // value or "default_campaign" falls through to Adjust.
        if (!TextUtils.isEmpty(uacCampaign) && !TextUtils.equals(uacCampaign, DEFAULT_UAC_CAMPAIGN)) {
            campaign = uacCampaign;
            network = "google";
        } else if (!TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getNetworkByAttribution())
                || !TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getCampaignByAttribution())) {
            // Both Adjust values are taken if either one is non-empty, so the other may be empty
            // and becomes "unknown" below.
            network = OxAdjustEventTracker.getInstance().getNetworkByAttribution();
            campaign = OxAdjustEventTracker.getInstance().getCampaignByAttribution();
        } else {
            network = null;
            campaign = null;
        }
        // Compares the normalized values, so repeated refreshes with no attribution keep
        // "unknown"/"unknown" without rewriting preferences.
        if (TextUtils.equals(valueOrUnknown(network), this.channel)
                && TextUtils.equals(valueOrUnknown(campaign), this.campaign))
            return;

        this.channel = valueOrUnknown(network);
        this.campaign = valueOrUnknown(campaign);
        savePreferences();
    }

    public void setDailyLevel(int dailyLevel) {
        if (dailyLevel == this.dailyLevel)
            return;
        this.dailyLevel = dailyLevel;
        savePreferences();
    }

    public void setDepthUser(boolean depthUser) {
        if (this.deepUser == depthUser) return;
        this.deepUser = depthUser;
        savePreferences();
    }

    /**
     * The whole state is rewritten on each save; org.json drops a key whose value is null, so a
     * null channel or campaign is simply left out.
     */
    public final void savePreferences() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null)
            return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel", channel);
            jsonObject.put("campaign", campaign);
            jsonObject.put("daily_level", dailyLevel);
            jsonObject.put("deep_user", deepUser);
            String json = jsonObject.toString();
            context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE)
                    .edit().putString("keywords_json", json).apply();
            AdLogger.logDebug("Applovin Keywords Changing:" + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no context is set or the mediation platform is not 0; otherwise returns
     * the keyword list from buildKeywords.
     */
    public List<String> configApplovinKeywords() {
        Context context = OxAdSdkManager.getInstance().getContext();
        // 如果未设置Context跳过
        if (context == null)
            return null;
        // 仅作用于Applovin
        int mediation = OxAdSdkManager.getInstance().getMediationPlatform(context);
        if (mediation != 0)
            return null;

        // attribution maybe update
        refreshAttribution();

        // Must run before buildKeywords, because it may zero dailyLevel and its result decides
        // whether level 0 is reported as "1" or "0".
        boolean newDay = resetIfNewDay(context);
        return buildKeywords(context, newDay);
    }

    public String getFormattedChannel() {
        return sanitize(channel);
    }

    public String getFormattedCampaign() {
        return sanitize(campaign);
    }

    /**
     * Replaces every character that is not an ASCII letter or digit with '_' and keeps the length,
     * e.g. "Google Ads-1" becomes "Google_Ads_1"; null or empty input is returned unchanged.
     */
    public final String sanitize(String value) {
        if (TextUtils.isEmpty(value))
            return value;
        char[] purifiedValue = new char[value.length()];
        for (int i = 0; i < value.length(); i++) {
            char at = value.charAt(i);
            if (at >= 'a' && at <= 'z') {
                purifiedValue[i] = at;
            } else if (at >= 'A' && at <= 'Z') {
                purifiedValue[i] = at;
            } else if (at >= '0' && at <= '9') {
                purifiedValue[i] = at;
            } else {
                purifiedValue[i] = '_';
            }
        }
        return new String(purifiedValue);
    }

    /**
     * Returns true and resets the daily level whenever the stored day number differs from today's,
     * including on first run, when the stored default is 0.
     */
    public final boolean resetIfNewDay(Context context) {
        SharedPreferences pref = context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE);
        long lastLoadTimestamp = pref.getLong("last_load_timestamp", 0);
        // Whole days since the Unix epoch in UTC, e.g. 86,400,000 ms gives day 1.
        long current = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
        if (lastLoadTimestamp == current)
            return false;
        else
            setDailyLevel(0);
        pref.edit().putLong("last_load_timestamp", current).apply();
        return true;
    }

    /**
     * Appends to the list returned by OxRemoteConfigHelper.getKeywords, so that list must support
     * add.
     */
    public final List<String> buildKeywords(Context context, boolean newDay) {
        List<String> keywords = OxRemoteConfigHelper.getKeywords();

        // Bit 4 adds "101:" with the daily level; level 0 reports "1" on a new day, and any level
        // other than 0, 1 or 2 reports "unknown".
        if (isKeywordTypeEnabled(4)) {
            String dailyLevelKeyword;
            switch (dailyLevel) {
                case 0:
                    if (newDay) {
                        dailyLevelKeyword = "1";
                    } else {
                        dailyLevelKeyword = "0";
                    }
                    break;
                case 1:
                    dailyLevelKeyword = "1";
                    break;
                case 2:
                    dailyLevelKeyword = "2";
                    break;
                default:
                    dailyLevelKeyword = "unknown";
            }
            keywords.add("101:" + dailyLevelKeyword);
        }

        // Bit 8 adds "102:1", but only for a deep user.
        if (deepUser && isKeywordTypeEnabled(8)) {
            keywords.add("102:1");
        }

        // Bit 32 adds "103:1" for a new user; isNewUser is only called when the bit is set.
        if (isKeywordTypeEnabled(32) && isNewUser()) {
            keywords.add("103:1");
        }

        // Bit 16 adds an LTV tier, e.g. medium 0.5, high 2.0 and LTV 1.0 give "104:2"; if medium
        // is not below high, only an error is logged.
        if (isKeywordTypeEnabled(16)) {

            double ltv = LtvCalculator.getLtv();
            double mediumLtv = OxRemoteConfigHelper.getAdLtvMedium();
            double highLtv = OxRemoteConfigHelper.getAdLtvHigh();
            if (mediumLtv >= highLtv) {
                // high ltv should be bigger than medium ltv, wrong when config
                AdLogger.logError("High ltv should be bigger than medium ltv");
            } else {
                String ltvLevelKeyword;
                if (ltv < mediumLtv) {
                    ltvLevelKeyword = "1";
                } else if (ltv < highLtv) {
                    ltvLevelKeyword = "2";
                } else {
                    ltvLevelKeyword = "3";
                }
                keywords.add("104:" + ltvLevelKeyword);
            }
        }

        AdLogger.logDebug("ApplovinKeywords:" + keywords);
        return keywords;
    }

    /**
     * Every bit of type must be set in the allowed mask, e.g. a mask of 12 enables types 4 and 8
     * but not 16.
     */
    public final boolean isKeywordTypeEnabled(int type) {
        int types = OxRemoteConfigHelper.getAllowedKeywordType();
        return (types & type) == type;
    }

    /**
     * A negative day count is treated as an error and gives false; the limit is inclusive, so
     * being exactly getDaysOfNewUser days since install still counts as new.
     */
    public final boolean isNewUser() {
        // 新用户
        int daysSinceInstall = AnalyticsRecorder.getDaysSinceInstall();
        if (daysSinceInstall < 0) {
            // 出错
            return false;
        }
        return daysSinceInstall <= OxRemoteConfigHelper.getDaysOfNewUser();
    }


    /**
     * Passes the value to the analytics user property unchanged.
     */
    public void setPropLtAdValue(String lt_ad_value) {
        OxFirebaseEventTracker.getInstance().setUserProperty("lt_ad_value", lt_ad_value);
        AdLogger.logDebug("Setting Analytics User Property:lt_ad_value,"+lt_ad_value);
    }

    /**
     * Sets the "adjust_id" user property only when Adjust has a non-empty adid.
     */
    public void checkPropAdId() {
        String adidByAttribution = OxAdjustEventTracker.getInstance().getAdidByAttribution();
        if (TextUtils.isEmpty(adidByAttribution)) {
            return;
        }
        OxFirebaseEventTracker.getInstance().setUserProperty("adjust_id", adidByAttribution);
        AdLogger.logDebug("Setting Analytics User Property:adjust_id,"+adidByAttribution);

    }
}
