package com.adsdk.core;

/**
 * Base of the app's ad listeners (interstitial, rewarded, banner, MREC, native, app open). Every
 * event is empty here, so the app overrides the ones it wants; the format listeners add their own
 * events, such as a reward or an expanded banner.
 */
public abstract class BaseAdListener {

    public void onAdLoaded() {
    }

    /**
     * @param adUnitId the ad unit ids that were tried
     * @param error    the reason
     */
    public void onAdLoadFailed(String adUnitId, String error) {
    }

    public void onAdDisplayed() {
    }

    public void onAdDisplayFailed(String adUnitId, String error) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    /**
     * Called when a banner, MREC or native ad opens an overlay.
     */
    public void onAdOpened() {
    }
}
