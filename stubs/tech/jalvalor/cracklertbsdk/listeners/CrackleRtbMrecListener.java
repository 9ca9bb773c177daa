// Stand-in for the Crackle RTB SDK, not the SDK: it cannot be had here as a usable jar.
package tech.jalvalor.cracklertbsdk.listeners;

public interface CrackleRtbMrecListener {
    void onAdLoadSucceeded();

    void onAdLoadFailed();

    void onAdDisplayed();

    void onAdFailedToDisplay(String errMsg);

    void onAdImpression();

    void onAdClicked();

    void onAdViewabilityGenerated();

    void onAdFirstQuartileGenerated();

    void onAdSecondQuartileGenerated();

    void onAdThirdQuartileGenerated();

    void onAdFourthQuartileGenerated();
}
