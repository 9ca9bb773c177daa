// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.banner;

import android.app.Activity;
import android.content.Context;

public final class PAGBannerSize {
    final Context context;
    final int width;
    final int height;

    private PAGBannerSize(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public static PAGBannerSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Activity activity, int widthDp) {
        return new PAGBannerSize(activity, widthDp, 50);
    }
}
