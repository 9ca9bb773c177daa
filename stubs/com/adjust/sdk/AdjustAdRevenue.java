// Stand-in for the Adjust SDK's AdjustAdRevenue, not the SDK: the SDK can't be had here as a usable jar.
package com.adjust.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustAdRevenue {
    private final String source;
    private Double revenue;
    private String currency;
    private String adRevenueUnit;
    private String adRevenueNetwork;
    private String adRevenuePlacement;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    /**
     * Stores any pair, null or empty ones included, whereas the Adjust SDK rejects a null or empty
     * key or value and logs an error.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    /**
     * Partner parameters are likewise stored without the check that Adjust makes.
     */
    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public String getAdRevenueUnit() {
        return adRevenueUnit;
    }

    public void setAdRevenueUnit(String adRevenueUnit) {
        this.adRevenueUnit = adRevenueUnit;
    }

    public String getAdRevenueNetwork() {
        return adRevenueNetwork;
    }

    public void setAdRevenueNetwork(String adRevenueNetwork) {
        this.adRevenueNetwork = adRevenueNetwork;
    }

    public String getAdRevenuePlacement() {
        return adRevenuePlacement;
    }

    public void setAdRevenuePlacement(String adRevenuePlacement) {
        this.adRevenuePlacement = adRevenuePlacement;
    }

    public String getSource() {
        return source;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public Map<String, String> getCallbackParameters() {
        return Collections.unmodifiableMap(callbackParameters);
    }

    public Map<String, String> getPartnerParameters() {
        return Collections.unmodifiableMap(partnerParameters);
    }

    @Override
    public String toString() {
        return "AdjustAdRevenue{source=" + source + ", revenue=" + revenue + ", currency=" + currency
                + ", unit=" + adRevenueUnit + ", network=" + adRevenueNetwork + ", placement=" + adRevenuePlacement
                + ", callbackParameters=" + callbackParameters + ", partnerParameters=" + partnerParameters + "}";
    }
}
