// Stand-in for the Adjust SDK's AdjustAttribution, not the SDK: the SDK can't be had here as a usable jar.
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;

    @Override
    public String toString() {
        return "AdjustAttribution{network=" + network + ", campaign=" + campaign + "}";
    }
}
