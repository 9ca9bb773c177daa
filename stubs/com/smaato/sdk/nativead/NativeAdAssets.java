// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** Short strings made from the ad space id, a grey icon and image, no rating. */
public final class NativeAdAssets {
    private final String adSpaceId;

    NativeAdAssets(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public String title() {
        return "Title " + adSpaceId;
    }

    public String text() {
        return "Text " + adSpaceId;
    }

    public String cta() {
        return "Action " + adSpaceId;
    }

    public String sponsored() {
        return "Sponsored " + adSpaceId;
    }

    public Double rating() {
        return null;
    }

    public Image icon() {
        return new Image();
    }

    public List<Image> images() {
        return Collections.singletonList(new Image());
    }

    public static final class Image {
        Image() {
        }

        public Drawable drawable() {
            return new ColorDrawable(Color.GRAY);
        }

        public Uri uri() {
            return null;
        }
    }
}
