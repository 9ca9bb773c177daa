// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

import standin.StandIn;

public final class ResponseInfo {
    private final String adUnitId;

    public ResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The stand-in's network name, "StandIn". */
    public String getMediationAdapterClassName() {
        return StandIn.NETWORK;
    }

    /** The creative id made from the ad unit id. */
    public String getResponseId() {
        return StandIn.creativeId(adUnitId);
    }

    @Override
    public String toString() {
        return "{\"Response ID\":\"" + getResponseId() + "\",\"Mediation Adapter Class Name\":\""
                + getMediationAdapterClassName() + "\",\"Ad Unit ID\":\"" + adUnitId + "\"}";
    }
}
