package com.adsdk.android.ads.mrec;

import com.adsdk.core.BaseAdListener;

/**
 * @description Ad listener for MREC ads with expand/collapse callbacks.
 * Extends {@link BaseAdListener} with MREC-specific expansion callbacks.
 */
public abstract class MrecAdListener extends BaseAdListener {

    /**
     * Callback when the ad expands.
     */
    public void onAdExpanded() {}

    /**
     * Callback when the ad collapses.
     */
    public void onAdCollapsed() {}
}
