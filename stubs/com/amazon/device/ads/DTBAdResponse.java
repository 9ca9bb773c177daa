// Stand-in for the Amazon APS SDK, not the SDK: it cannot be had here as a usable jar.
package com.amazon.device.ads;

import standin.StandIn;

public class DTBAdResponse {
    private final DTBAdSize size;
    private final double revenue;

    DTBAdResponse(DTBAdSize size) {
        this.size = size;
        this.revenue = StandIn.revenue;
    }

    @Override
    public String toString() {
        return "DTBAdResponse(" + size + ", " + StandIn.NETWORK + ", " + StandIn.creativeId(size.slotUUID)
                + ", " + revenue + ")";
    }
}
