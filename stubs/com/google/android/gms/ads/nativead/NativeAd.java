// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;
import java.util.List;

import standin.StandIn;

/**
 * Assets are short strings made from the ad unit id; no star rating and no store. The first time a
 * NativeAdView holding it is attached to a window, it posts the loader's onAdImpression and the paid
 * event; a click on an asset view registered with that NativeAdView posts onAdClicked.
 */
public class NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private final ResponseInfo responseInfo;
    private final Image icon = new StandInImage();
    private final List<Image> images = Collections.singletonList(new StandInImage());
    private final MediaContent mediaContent = () -> false;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressed;
    private boolean destroyed;

    /** Made by the stand-in's AdLoader, with the loader's AdListener (may be null). */
    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    public String getHeadline() {
        return "Headline " + adUnitId;
    }

    public String getBody() {
        return "Body " + adUnitId;
    }

    public String getCallToAction() {
        return "Action " + adUnitId;
    }

    public String getAdvertiser() {
        return "Advertiser " + adUnitId;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    void postImpressionOnce() {
        if (impressed || destroyed) {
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

    void postClick() {
        StandIn.post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    /** A grey drawable and no uri. */
    private static final class StandInImage extends Image {
        @Override
        public Drawable getDrawable() {
            return new ColorDrawable(Color.GRAY);
        }

        @Override
        public Uri getUri() {
            return null;
        }
    }
}
