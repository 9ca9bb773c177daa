// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.banner;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import standin.StandIn;

public class PAGBannerAd {
    static final int ERROR_INVALID_REQUEST = 40000;
    static final int ERROR_NO_FILL = 20001;

    private final String adUnitId;
    private final double revenue;
    private final FrameLayout view;
    private PAGBannerAdInteractionCallback interactionCallback;
    private boolean shown;
    private Double winPrice;
    private boolean destroyed;

    private PAGBannerAd(String adUnitId, PAGBannerSize size) {
        this.adUnitId = adUnitId;
        this.revenue = StandIn.revenue;
        // Unlike the SDK's banner view, this is an empty FrameLayout that carries only the
        // creative id as its content description. Its first attach to a window posts onAdShowed
        // once, using whatever callback is set when the post runs.
        this.view = new FrameLayout(size.context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (!shown) {
                    shown = true;
                    StandIn.post(() -> {
                        if (interactionCallback != null) {
                            interactionCallback.onAdShowed();
                        }
                    });
                }
            }
        };
        view.setContentDescription(StandIn.creativeId(adUnitId));
    }

    public static void loadAd(String adUnitId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        StandIn.post(() -> {
            if (StandIn.isInvalid(adUnitId)) {
                listener.onError(ERROR_INVALID_REQUEST, "invalid request: empty ad unit id");
            } else if (StandIn.isNoFill(adUnitId)) {
                listener.onError(ERROR_NO_FILL, "no fill");
            } else {
                listener.onAdLoaded(new PAGBannerAd(adUnitId, request.size));
            }
        });
    }

    /** "price" is the bid in the SDK's unit: StandIn.revenue * 1000. */
    public Object getExtraInfo(String key) {
        return "price".equals(key) ? revenue * 1000 : null;
    }

    public void win(Double price) {
        winPrice = price;
        Log.d("StandIn-Pangle", "banner win " + adUnitId + " " + price);
    }

    /** Stand-in reader: the last price given to win(). */
    public Double getWinPrice() {
        return winPrice;
    }

    public void setAdInteractionListener(PAGBannerAdInteractionCallback callback) {
        this.interactionCallback = callback;
    }

    public void destroy() {
        destroyed = true;
        Log.d("StandIn-Pangle", "banner destroyed " + adUnitId);
    }

    /** Stand-in reader: whether destroy() was called. */
    public boolean isDestroyed() {
        return destroyed;
    }

    public View getBannerView() {
        return view;
    }
}
