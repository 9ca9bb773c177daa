// Stand-in for the Crackle RTB SDK, not the SDK: it cannot be had here as a usable jar.
package tech.jalvalor.cracklertbsdk.listeners;

public interface CrackleRtbREwardedAdLoadListener {
    void onAdLoadSucceeded();

    void onAdLoadFailed();
}
