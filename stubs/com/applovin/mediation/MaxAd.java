// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Collections;

import standin.StandIn;

/** A filled ad: network "StandIn", creative id from the ad unit id, revenue from StandIn. */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final double revenue;
    private final String revenuePrecision;
    private final MaxAdWaterfallInfo waterfall;

    /** Revenue and precision are taken from StandIn now. */
    public MaxAd(String adUnitId, MaxAdFormat format, String placement) {
        this(adUnitId, format, placement, StandIn.revenue, StandIn.precision);
    }

    public MaxAd(String adUnitId, MaxAdFormat format, String placement, double revenue, String revenuePrecision) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.waterfall = new MaxAdWaterfallInfo(StandIn.NETWORK, Collections.singletonList(StandIn.NETWORK), 0);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public AppLovinSdkUtils.Size getSize() {
        return format.getSize();
    }

    public String getNetworkName() {
        return StandIn.NETWORK;
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getCreativeId() {
        return StandIn.creativeId(adUnitId);
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
