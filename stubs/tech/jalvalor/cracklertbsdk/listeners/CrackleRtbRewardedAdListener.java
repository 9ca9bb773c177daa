// Stand-in for the Crackle RTB SDK, not the SDK: it cannot be had here as a usable jar.
package tech.jalvalor.cracklertbsdk.listeners;

public interface CrackleRtbRewardedAdListener {
    void onAdDisplayed();

    void onAdFailedToDisplay(String errMsg);

    void onAdImpression();

    void onAdClicked();

    void onUserRewarded(String rewardItem);

    void onAdFinish();
}
