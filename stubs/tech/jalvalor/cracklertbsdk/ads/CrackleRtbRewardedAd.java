// Stand-in for the Crackle RTB SDK, not the SDK: it cannot be had here as a usable jar.
package tech.jalvalor.cracklertbsdk.ads;

import android.app.Activity;
import android.content.Context;

import standin.StandIn;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbREwardedAdLoadListener;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener;

/** load() takes the ad markup as its ad unit id: empty or in StandIn.noFill fails. */
public class CrackleRtbRewardedAd {
    /** The reward string handed to onUserRewarded: "amount|type". */
    public static final String REWARD = "1|reward";

    private CrackleRtbREwardedAdLoadListener loadListener;
    private CrackleRtbRewardedAdListener listener;
    private boolean ready;

    public CrackleRtbRewardedAd() {
    }

    public void setListener(CrackleRtbREwardedAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setListener(CrackleRtbRewardedAdListener listener) {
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
        CrackleRtbRewardedAdListener l = listener;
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
            l.onUserRewarded(REWARD);
            l.onAdFinish();
        });
    }
}
