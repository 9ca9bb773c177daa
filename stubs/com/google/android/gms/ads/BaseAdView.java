// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import standin.StandIn;

/**
 * A plain FrameLayout. A load posts onAdLoaded or onAdFailedToLoad; once loaded and attached to a
 * window, the view posts onAdImpression and then the paid event, once per filled load.
 */
public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;
    private int loadCount;

    protected BaseAdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Null until a load has filled. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        GmaStandIn.lastRequest = request;
        final String id = adUnitId;
        final int load = ++loadCount;
        StandIn.post(() -> {
            if (destroyed || load != loadCount) {
                return;
            }
            LoadAdError error = GmaStandIn.loadError(id);
            Log.d(GmaStandIn.TAG, "ad view load " + id + (error == null ? " filled" : " failed"));
            if (error != null) {
                loaded = false;
                responseInfo = null;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
                return;
            }
            fill();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            postImpressionIfShown();
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }

    /** Stand-in reader. */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** Marks the view filled for its ad unit id (used by AdLoader too). */
    void fill() {
        responseInfo = new ResponseInfo(adUnitId);
        loaded = true;
        impressed = false;
    }

    void postImpressionIfShown() {
        if (!loaded || impressed || destroyed || !isAttachedToWindow()) {
            return;
        }
        impressed = true;
        StandIn.post(() -> {
            if (destroyed) {
                return;
            }
            if (adListener != null) {
                adListener.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(GmaStandIn.adValue());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postImpressionIfShown();
    }
}
