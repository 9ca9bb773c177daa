package com.adsdk.android.ads.nativead;

import com.adsdk.core.AdListener;

/**
 * App-facing callback type for native ads; adds nothing to AdListener.
 */
public abstract class NativeAdListener extends AdListener {
}
