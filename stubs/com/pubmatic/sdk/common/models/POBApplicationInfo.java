// Stand-in for the PubMatic OpenWrap SDK, not the SDK: it cannot be had here as a usable jar.
package com.pubmatic.sdk.common.models;

import java.net.URL;

public class POBApplicationInfo {
    private URL storeURL;

    public POBApplicationInfo() {
    }

    public void setStoreURL(URL storeURL) {
        this.storeURL = storeURL;
    }

    public URL getStoreURL() {
        return storeURL;
    }
}
