package com.adsdk.core;

/**
 * The banner's internal listener: the events of InternalAdListener, and the banner's own expand
 * and collapse, which the app hears as onAdExpanded and onAdCollapsed.
 */
public interface BannerEventListener extends InternalAdListener {

    void onExpanded();

    void onCollapsed();
}
