// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
