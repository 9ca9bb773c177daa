package com.adsdk.android.ads.banner;

import com.adsdk.core.BaseAdListener;

/**
 * <pre>
 * Ad listener for receiving notification of banner ad events.
 * </pre>
 *
 */
public abstract class BannerAdListener extends BaseAdListener {

    /**
     * 表示mBanner被展开
     */
    public void onAdExpanded() {
    }

    /**
     * 表示mBanner被恢复大小
     */
    public void onAdCollapsed() {
    }
}
