// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;

import standin.StandIn;

/**
 * Inflates the binder's layout into itself. A rendered ad writes title, body, call to action and
 * advertiser (short strings made from the ad unit id) into the binder's text views and a grey icon
 * into its icon view; a click on one of these views posts onNativeAdClicked. Once the view has a
 * parent and is visible, the loader's revenue listener is posted, once per rendered ad.
 */
public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;
    private MaxNativeAdLoader loader;
    private MaxAd ad;
    private MaxAd paidAd;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (binder != null && binder.layoutId != 0) {
            LayoutInflater.from(context).inflate(binder.layoutId, this, true);
        }
    }

    void render(MaxNativeAdLoader loader, MaxAd ad) {
        this.loader = loader;
        this.ad = ad;
        String id = ad.getAdUnitId();
        if (binder != null) {
            setText(binder.titleTextViewId, "Title " + id);
            setText(binder.bodyTextViewId, "Body " + id);
            setText(binder.callToActionButtonId, "Action " + id);
            setText(binder.advertiserTextViewId, "Advertiser " + id);
            View icon = binder.iconImageViewId != 0 ? findViewById(binder.iconImageViewId) : null;
            if (icon instanceof ImageView) {
                ((ImageView) icon).setImageDrawable(new ColorDrawable(Color.GRAY));
                clickable(icon);
            }
        }
        postShownCheck();
    }

    private void setText(int id, String text) {
        View view = id != 0 ? findViewById(id) : null;
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            clickable(view);
        }
    }

    private void clickable(View view) {
        final MaxAd clicked = ad;
        view.setOnClickListener(v -> StandIn.post(() -> loader.clicked(clicked)));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            postShownCheck();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postShownCheck();
    }

    private void postShownCheck() {
        StandIn.post(() -> {
            MaxAd current = ad;
            if (current == null || current == paidAd || loader == null || loader.isDestroyed(current)
                    || getParent() == null || getVisibility() != VISIBLE) {
                return;
            }
            paidAd = current;
            loader.paid(current);
        });
    }
}
