package com.adsdk.android.ads.base;

import android.view.ViewGroup;

import com.adsdk.core.AdDisplay;

/**
 * The view formats that sit in the app's container and refresh there (banner, MREC): showAd with a
 * placement, and auto refresh that the app stops and starts.
 */
public interface IBannerAd extends AdDisplay {

    void showAd(ViewGroup adContainer, String placement);

    void startAutoRefresh();

    void stopAutoRefresh();
}
