package com.adsdk.android.ads.nativead;

import com.adsdk.core.BaseAdListener;

/**
 * App-facing callback type for native ads; adds nothing to BaseAdListener.
 */
public abstract class NativeAdListener extends BaseAdListener {
}
