// Stand-in for the Crackle RTB SDK, not the SDK: it cannot be had here as a usable jar.
package tech.jalvalor.cracklertbsdk.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.StandIn;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener;

/**
 * A plain FrameLayout. load() takes the ad markup as its ad unit id: empty or in StandIn.noFill
 * fails. Once loaded, attaching it to a window posts displayed and impression, once per load.
 */
public class CrackleRtbMrecVideo extends FrameLayout {
    private CrackleRtbMrecListener listener;
    private boolean loaded;
    private boolean destroyed;

    public CrackleRtbMrecVideo(Context context) {
        super(context);
    }

    public void setListener(CrackleRtbMrecListener listener) {
        this.listener = listener;
    }

    public void load(String markup, boolean autoPlay) {
        StandIn.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            loaded = !StandIn.isInvalid(markup) && !StandIn.isNoFill(markup);
            if (loaded) {
                listener.onAdLoadSucceeded();
                if (isAttachedToWindow()) {
                    postImpression();
                }
            } else {
                listener.onAdLoadFailed();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postImpression();
    }

    private void postImpression() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        StandIn.post(() -> {
            if (listener != null && !destroyed) {
                listener.onAdDisplayed();
                listener.onAdImpression();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
