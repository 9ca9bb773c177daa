// Stand-in for the Amazon APS SDK, not the SDK: it cannot be had here as a usable jar.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
