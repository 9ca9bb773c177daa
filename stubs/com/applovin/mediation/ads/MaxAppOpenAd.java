// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxAppOpenAd {
    private final FullscreenCore core;

    public MaxAppOpenAd(String adUnitId) {
        core = new FullscreenCore(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public void setListener(MaxAdListener listener) {
        core.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        core.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        core.extraParameters.put(key, value);
    }

    /** Stand-in reader. */
    public String getExtraParameter(String key) {
        return core.extraParameters.get(key);
    }

    public void loadAd() {
        core.load();
    }

    public boolean isReady() {
        return core.isReady();
    }

    public void showAd(String placement) {
        core.show(placement);
    }

    public void destroy() {
        core.destroy();
    }
}
