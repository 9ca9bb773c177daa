// Stand-in for the Adjust SDK's attribution listener, not the SDK: the SDK can't be had here as a usable jar.
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
