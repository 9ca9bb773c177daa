/*
 * The constructor copies the renderer's assets into AdMob's fields once and wraps each Smaato
 * image in SmaatoImage. trackViews then hands the views AdMob gives it back to the same renderer.
 * The nullable callback field also serves as a one-shot flag.
 */
package com.smaato.sdk.adapters.admob.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.smaato.sdk.nativead.NativeAdAssets;
import com.smaato.sdk.nativead.NativeAdRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Smaato native ad as AdMob sees it: the renderer's assets. Impressions and clicks are tracked by
 * the renderer on the views AdMob hands over in trackViews, which also runs the callback, once.
 */
public class AdMobUnifiedAdMapper extends UnifiedNativeAdMapper {
    private final NativeAdRenderer renderer;
    /**
     * This field becomes null during the first trackViews call and stays null afterwards.
     */
    @Nullable
    private Runnable onViewsTracked;

    public AdMobUnifiedAdMapper(@NonNull final NativeAdRenderer renderer, @NonNull final Runnable onViewsTracked) {
        this.renderer = renderer;
        this.onViewsTracked = onViewsTracked;

        final NativeAdAssets assets = renderer.getAssets();
        setHeadline(assets.title());
        setBody(assets.text());
        setCallToAction(assets.cta());
        setAdvertiser(assets.sponsored());
        setStarRating(assets.rating());
        // When there is no icon, AdMob's icon stays null rather than an empty image.
        setIcon(assets.icon() != null ? new SmaatoImage(assets.icon()) : null);
        final List<NativeAd.Image> images = new ArrayList<>();
        // Each image is wrapped so that AdMob reads its drawable and uri through NativeAd.Image.
        for (final NativeAdAssets.Image image : assets.images()) {
            images.add(new SmaatoImage(image));
        }
        setImages(images);
        // Both overrides stop AdMob from recording impressions or handling clicks itself, because
        // the renderer registered in trackViews does both.
        setOverrideImpressionRecording(true);
        setOverrideClickHandling(true);
    }

    @Override
    public void trackViews(final View containerView, final Map<String, View> clickableAssetViews,
                           final Map<String, View> nonClickableAssetViews) {
        renderer.registerForImpression(containerView);
        // Only the clickable views are registered for clicks, and the non-clickable map is never
        // read.
        renderer.registerForClicks(new ArrayList<>(clickableAssetViews.values()));
        if (onViewsTracked != null) {
            // The field is cleared before the callback runs, so a later trackViews call, even one
            // made from inside the callback, registers the views again but does not rerun the
            // callback.
            final Runnable callback = onViewsTracked;
            onViewsTracked = null;
            callback.run();
        }
    }

    /**
     * This passes the Smaato image's drawable and uri straight through, without loading anything.
     */
    private static final class SmaatoImage extends NativeAd.Image {
        private final NativeAdAssets.Image image;

        SmaatoImage(@NonNull final NativeAdAssets.Image image) {
            this.image = image;
        }

        @Override
        public Drawable getDrawable() {
            return image.drawable();
        }

        @Override
        public Uri getUri() {
            return image.uri();
        }
    }
}
