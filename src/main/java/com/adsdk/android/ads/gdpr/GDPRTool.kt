/*
 * Lists the GDPR consent tools to choose from, each tagged with a fixed integer code.
 */
package com.adsdk.android.ads.gdpr

enum class GDPRTool(val value: Int) {
    MAX(0),
    GOOGLE_UMP(1);

    companion object;
}
