// Stand-in for the Crackle RTB SDK, not the SDK: it cannot be had here as a usable jar.
package tech.jalvalor.cracklertbsdk.ads;

import android.app.Activity;
import android.content.Context;

import standin.StandIn;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdLoadListener;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialListener;

/** load() takes the ad markup as its ad unit id: empty or in StandIn.noFill fails. */
public class CrackleRtbInterstitialAd {
    private CrackleRtbInterstitialAdLoadListener loadListener;
    private CrackleRtbInterstitialListener listener;
    private boolean ready;

    public CrackleRtbInterstitialAd() {
    }

    public void setListener(CrackleRtbInterstitialAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setListener(CrackleRtbInterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, String markup) {
        StandIn.post(() -> {
            ready = !StandIn.isInvalid(markup) && !StandIn.isNoFill(markup);
            if (loadListener == null) {
                return;
            }
            if (ready) {
                loadListener.onAdLoadSucceeded();
            } else {
                loadListener.onAdLoadFailed();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity) {
        CrackleRtbInterstitialListener l = listener;
        if (l == null) {
            return;
        }
        if (!ready) {
            StandIn.post(() -> l.onAdFailedToDisplay("ad not ready"));
            return;
        }
        ready = false;
        StandIn.post(() -> {
            l.onAdDisplayed();
            l.onAdImpression();
            l.onAdFinish();
        });
    }
}
