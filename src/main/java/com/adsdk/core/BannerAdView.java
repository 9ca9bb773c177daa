/*
 * Wraps an AppLovinAdView in a FrameLayout so callers can place and size the banner as one view.
 * The static factory sizes the container in pixels from an AdSize, and the constructor creates the
 * ad view and adds it as the container's only child. The listener setters and renderAd pass
 * straight through to that ad view.
 */
package com.adsdk.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;

public class BannerAdView
{
    public final AppLovinAdView adView;
    public final FrameLayout container;

    public static BannerAdView create(AppLovinSdk sdk, AppLovinAdSize size, AdSize adSize, Context context)
    {
        // Width and height are the AdSize converted to pixels for this context's screen, so one
        // AdSize gives different pixel sizes on different densities.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context));

        // Init root container
        FrameLayout rootContainer = new FrameLayout(context);
        rootContainer.setLayoutParams(layoutParams);

        return new BannerAdView(sdk, size, rootContainer, context);
    }

    public BannerAdView(AppLovinSdk sdk, AppLovinAdSize size, FrameLayout container, Context context)
    {
        // The ad view takes the AppLovin size, while the container's pixel size in create comes
        // from the separate AdSize argument.
        adView = new AppLovinAdView(sdk, size, context);
        this.container = container;
        // A container passed in directly keeps whatever layout params it already has.
        this.container.addView(adView);
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener adDisplayListener)
    {
        adView.setAdDisplayListener(adDisplayListener);
    }

    public void setAdClickListener(AppLovinAdClickListener adClickListener)
    {
        adView.setAdClickListener(adClickListener);
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener adViewEventListener)
    {
        adView.setAdViewEventListener(adViewEventListener);
    }

    public void renderAd(AppLovinAd ad)
    {
        adView.renderAd(ad);
    }

    public FrameLayout getContainer()
    {
        return container;
    }
}
