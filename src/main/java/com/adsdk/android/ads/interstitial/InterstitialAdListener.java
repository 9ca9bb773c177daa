package com.adsdk.android.ads.interstitial;

import com.adsdk.core.BaseAdListener;

/**
 * Listens to interstitial ad load and display callback messages.
 */
public abstract class InterstitialAdListener extends BaseAdListener {
}
