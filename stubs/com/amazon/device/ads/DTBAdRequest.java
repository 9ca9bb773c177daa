// Stand-in for the Amazon APS SDK, not the SDK: it cannot be had here as a usable jar.
package com.amazon.device.ads;

import standin.StandIn;

/** Fills for the first size's slot; an empty slot or one in StandIn.noFill fails. */
public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        DTBAdSize size = sizes.length > 0 ? sizes[0] : null;
        StandIn.post(() -> {
            if (size == null || StandIn.isInvalid(size.slotUUID)) {
                callback.onFailure(new AdError(AdError.INVALID_REQUEST, "invalid request: no slot"));
            } else if (StandIn.isNoFill(size.slotUUID)) {
                callback.onFailure(new AdError(AdError.NO_FILL, "no fill"));
            } else {
                callback.onSuccess(new DTBAdResponse(size));
            }
        });
    }
}
