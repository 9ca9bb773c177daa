// Stand-in for the Adjust SDK's adid listener, not the SDK: the SDK can't be had here as a usable jar.
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
