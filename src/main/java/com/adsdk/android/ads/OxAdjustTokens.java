/*
 * Collects Adjust event tokens through a chained builder and, on build, turns them into a map from
 * eleven fixed event names to their tokens. The constructor is private, so Builder.build() is the
 * only way to create an instance. It logs a warning for each token that is null or empty but
 * stores every entry anyway, so the map always has the same eleven keys and some values may be
 * null or empty.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import com.adsdk.core.AdLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置需要开启 Adjust 的事件的 token.
 */
public class OxAdjustTokens {

    /**
     * Adjust 的事件和 token 的对应关系
     */
    private final Map<String, String> adjustTokenMap;

    /**
     * @return 返回 事件名 - token的对应关系
     */
    public Map<String, String> getAdjustTokenMap() {
        // Returns the internal HashMap itself, so changes a caller makes show up in this object.
        return adjustTokenMap;
    }

    /**
     * 创建 OxAdjustTokens，缺少 token 的事件会输出警告
     */
    private OxAdjustTokens(Builder builder) {
        // TextUtils.isEmpty treats both null and "" as missing; each check only warns and never
        // stops construction.
        if (TextUtils.isEmpty(builder.top10Token)) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top10Percent");
        }
        if (TextUtils.isEmpty(builder.top20Token)) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top20Percent");
        }
        if (TextUtils.isEmpty(builder.top30Token)) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top30Percent");
        }
        if (TextUtils.isEmpty(builder.top40Token)) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top40Percent");
        }
        if (TextUtils.isEmpty(builder.top50Token)) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top50Percent");
        }
        if (TextUtils.isEmpty(builder.top60Token)) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top60Percent");
        }
        if (TextUtils.isEmpty(builder.adImpressionRevenueToken)) {
            AdLogger.logWarning("Lack of token for event:Ad_Impression_Revenue");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenue001Token)) {
            AdLogger.logWarning("Lack of token for event:Total_Ads_Revenue_001");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueMToken)) {
            AdLogger.logWarning("Lack of token for event:Total_Ads_Revenue_m");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueNToken)) {
            AdLogger.logWarning("Lack of token for event:Total_Ads_Revenue_n");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueFBToken)) {
            AdLogger.logWarning("Lack of token for event:total_ads_revenue_fb");
        }
        // A new map is made for each build and filled from the builder's current values. The keys
        // match the event names in the warnings, including the lowercase total_ads_revenue_fb.
        adjustTokenMap = new HashMap<>();
        adjustTokenMap.put("AdLTV_OneDay_Top10Percent", builder.top10Token);
        adjustTokenMap.put("AdLTV_OneDay_Top20Percent", builder.top20Token);
        adjustTokenMap.put("AdLTV_OneDay_Top30Percent", builder.top30Token);
        adjustTokenMap.put("AdLTV_OneDay_Top40Percent", builder.top40Token);
        adjustTokenMap.put("AdLTV_OneDay_Top50Percent", builder.top50Token);
        adjustTokenMap.put("AdLTV_OneDay_Top60Percent", builder.top60Token);
        adjustTokenMap.put("Ad_Impression_Revenue", builder.adImpressionRevenueToken);
        adjustTokenMap.put("Total_Ads_Revenue_001", builder.totalAdsRevenue001Token);
        adjustTokenMap.put("total_ads_revenue_fb", builder.totalAdsRevenueFBToken);
        adjustTokenMap.put("Total_Ads_Revenue_m", builder.totalAdsRevenueMToken);
        adjustTokenMap.put("Total_Ads_Revenue_n", builder.totalAdsRevenueNToken);
    }

    /**
     * OxAdjustTokens 的构建器
     */
    public static class Builder {
        /**
         * Every token starts as null; any not set before build() is logged as missing and stored
         * as null.
         */
        private String top10Token; // top10百分位事件    Adjust token
        private String top20Token; // top20百分位事件    Adjust token
        private String top30Token; // top30百分位事件    Adjust token
        private String top40Token; // top40百分位事件    Adjust token
        private String top50Token; // top50百分位事件    Adjust token
        private String top60Token; // top60百分位事件    Adjust token
        private String adImpressionRevenueToken; // 广告收入事件  Adjust token
        private String totalAdsRevenue001Token; // 广告总收入事件    Adjust token
        private String totalAdsRevenueFBToken; // 广告收入 FB   Adjust token
        private String totalAdsRevenueMToken; // 广告收入 M 组    Adjust token
        private String totalAdsRevenueNToken; // 广告收入 N 组    Adjust token

        /**
         * 构建 OxAdjustTokens
         */
        public OxAdjustTokens build() {
            // Can be called more than once; each call copies the current values into a new object,
            // so later setter calls do not change objects built earlier.
            return new OxAdjustTokens(this);
        }

        /**
         * 对应事件 Ad_Impression_Revenue
         */
        public Builder tokenOfAdImpressionRevenue (String adImpressionRevenueToken) {
            // Each setter overwrites any earlier value and returns this same builder, e.g. new
            // Builder().tokenOfTop10(a).tokenOfTop20(b).build().
            this.adImpressionRevenueToken = adImpressionRevenueToken;
            return this;
        }

        /**
         * 对应事件 AdLTV_OneDay_Top10Percent
         */
        public Builder tokenOfTop10(String top10Token) {
            this.top10Token = top10Token;
            return this;
        }

        /**
         * 对应事件 AdLTV_OneDay_Top20Percent
         */
        public Builder tokenOfTop20(String top20Token) {
            this.top20Token = top20Token;
            return this;
        }

        /**
         * 对应事件 AdLTV_OneDay_Top30Percent
         */
        public Builder tokenOfTop30(String top30Token) {
            this.top30Token = top30Token;
            return this;
        }

        /**
         * 对应事件 AdLTV_OneDay_Top40Percent
         */
        public Builder tokenOfTop40(String top40Token) {
            this.top40Token = top40Token;
            return this;
        }

        /**
         * 对应事件 AdLTV_OneDay_Top50Percent
         */
        public Builder tokenOfTop50(String top50Token) {
            this.top50Token = top50Token;
            return this;
        }

        /**
         * 对应事件 AdLTV_OneDay_Top60Percent
         */
        public Builder tokenOfTop60(String top60Token) {
            this.top60Token = top60Token;
            return this;
        }

        /**
         * 对应事件 Total_Ads_Revenue_001
         */
        public Builder tokenOfTotalAdsRevenue001(String totalAdsRevenue001Token) {
            this.totalAdsRevenue001Token = totalAdsRevenue001Token;
            return this;
        }

        /**
         * 对应事件 total_ads_revenue_fb
         */
        public Builder tokenOfTotalAdsRevenueFB(String totalAdsRevenueFBToken) {
            // The key this fills is lowercase, unlike the other revenue keys, so lookups in the
            // built map must use exactly total_ads_revenue_fb.
            this.totalAdsRevenueFBToken = totalAdsRevenueFBToken;
            return this;
        }

        /**
         * 对应事件 Total_Ads_Revenue_m
         */
        public Builder tokenOfTotalAdsRevenueM(String totalAdsRevenueMToken) {
            this.totalAdsRevenueMToken = totalAdsRevenueMToken;
            return this;
        }

        /**
         * 对应事件 Total_Ads_Revenue_n
         */
        public Builder tokenOfTotalAdsRevenueN(String totalAdsRevenueNToken) {
            this.totalAdsRevenueNToken = totalAdsRevenueNToken;
            return this;
        }

    }

}
