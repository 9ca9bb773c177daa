/*
 * Plays the mediation host's side: it implements MediationAdLoadCallback for any ad and callback
 * type, and records each call as a string in events, in call order. Tests can then compare the
 * whole sequence at once. onSuccess stores the ad and returns one inner object that implements the
 * interstitial, rewarded, native and banner ad callbacks. That object is returned as whatever
 * callback type C the load expects.
 */
package com.adsdk.adapters;

import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.List;

/** The mediation host's part: the load callback and the ad callback it hands back, recording events in order. */
@SuppressWarnings("unchecked")
final class Host<A, C> implements MediationAdLoadCallback<A, C> {
    final List<String> events = new ArrayList<>();
    A ad;
    AdError error;

    static Bundle parameter(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", value);
        return bundle;
    }

    @Override
    public C onSuccess(A mediationAd) {
        ad = mediationAd;
        events.add("loaded");
        // Every format gets the same AdCallback object; the caller can use it as its C type
        // because it implements all four callback interfaces.
        return (C) callback;
    }

    @Override
    public void onFailure(AdError adError) {
        error = adError;
        // Only the code goes into events; tests read other details, such as the domain, from
        // error.
        events.add("failed:" + adError.getCode());
    }

    private final Object callback = new AdCallback();

    private final class AdCallback implements MediationInterstitialAdCallback, MediationRewardedAdCallback,
            MediationNativeAdCallback, MediationBannerAdCallback {
        @Override public void reportAdImpression() { events.add("impression"); }
        @Override public void reportAdClicked() { events.add("clicked"); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdFailedToShow(AdError adError) { events.add("showFailed:" + adError.getCode()); }
        /**
         * Recorded as "reward:type:amount", for example "reward:reward:1".
         */
        @Override public void onUserEarnedReward(RewardItem item) { events.add("reward:" + item.getType() + ":" + item.getAmount()); }
        @Override public void onVideoStart() { events.add("videoStart"); }
    }
}
