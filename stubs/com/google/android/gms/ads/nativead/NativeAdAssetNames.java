// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads.nativead;

/** The keys of the asset views that the host hands to a mapper's trackViews. */
public final class NativeAdAssetNames {
    public static final String ASSET_HEADLINE = "3001";
    public static final String ASSET_CALL_TO_ACTION = "3002";
    public static final String ASSET_ICON = "3003";
    public static final String ASSET_BODY = "3004";

    private NativeAdAssetNames() {
    }
}
