// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import standin.StandIn;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdDisplayListener adDisplayListener;
    private AppLovinAdClickListener adClickListener;
    private AppLovinAdViewEventListener adViewEventListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener adDisplayListener) {
        this.adDisplayListener = adDisplayListener;
    }

    public void setAdClickListener(AppLovinAdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener adViewEventListener) {
        this.adViewEventListener = adViewEventListener;
    }

    /** Posts adDisplayed for the ad. */
    public void renderAd(AppLovinAd ad) {
        // This stub draws nothing and only posts adDisplayed, whereas the SDK's view renders the
        // ad; the click and event listeners are stored but never called.
        StandIn.post(() -> {
            if (adDisplayListener != null) {
                adDisplayListener.adDisplayed(ad);
            }
        });
    }
}
