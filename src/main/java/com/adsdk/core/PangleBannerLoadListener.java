/*
 * Receives the result of a Pangle banner load and writes it into the PangleBannerAdHelper that
 * started it. It sets the loaded flag, ad and revenue, cancels the helper's timeout, tracks the
 * outcome and then notifies the helper's AdTaskListener.
 */
package com.adsdk.core;

import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;

public class PangleBannerLoadListener implements PAGBannerAdLoadListener {
    public final PangleBannerAdHelper helper;

    public PangleBannerLoadListener(PangleBannerAdHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onAdLoaded(PAGBannerAd pagBannerAd) {
        AdLogger.logDebug("OxPangleBannerAd onAdLoaded, " + helper.adUnitId);
        // Set before the task listener is called, so isValid already returns true inside that
        // callback.
        helper.loaded = true;
        helper.handler.removeCallbacksAndMessages(null);

        helper.pangleBannerAd = pagBannerAd;

        Object price = pagBannerAd.getExtraInfo("price");
        if (price != null && AppUtils.isDouble(price.toString())) {
            // The raw price is divided by 1000; a missing or non-numeric price yields zero
            // revenue.
            helper.revenue = Double.parseDouble(price.toString()) / 1000;
        } else {
            helper.revenue = 0;
        }

        AdEventUtil.trackAdAdapterLoadedEvent(helper.adFormat, helper.adUnitId, helper.loadPlacement, helper.elapsedSince(helper.requestStartTime), "", helper.networkName, "", 0, 0, helper.creativeId, helper.revenue, helper.loadStartTime);
        if (helper.taskListener != null) {
            helper.taskListener.onAdLoaded(helper);
        }
    }

    @Override
    public void onError(int code, String message) {
        AdLogger.logDebug("OxPangleBannerAd onError, " + message);
        helper.loaded = false;

        AdEventUtil.trackAdAdapterLoadFailedEvent(helper.adFormat, helper.adUnitId, helper.loadPlacement, message, helper.elapsedSince(helper.requestStartTime), helper.loadStartTime);

        // Cancels the pending timeout so it does not report a second failure for this request.
        helper.handler.removeCallbacksAndMessages(null);
        if (helper.taskListener != null) {
            helper.taskListener.onAdLoadFailed(helper, message);
        }
    }
}
