/*
 * Drives the SDK end to end: onCreate turns on debug logging and calls initialize, and the
 * completion callback reports the platform and init state the SDK now gives. loadInterstitial then
 * creates one placement helper, attaches a listener and loads. The first onAdLoaded shows the ad;
 * every other callback only prints.
 */
package com.prilaren.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

/**
 * The app's part: starts the SDK on the platform named by the "platform" extra (0 MAX, 1 AdMob)
 * and prints what comes back.
 */
public class ExampleActivity extends Activity {

    private TextView status;
    /**
     * Set on the first onAdLoaded so showAd runs at most once per activity, even if the listener
     * hears more loads.
     */
    private boolean interstitialShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView is made before the first print, which appends to it.
        status = new TextView(this);
        setContentView(status);
        // Without the extra the platform is 0.
        int platform = getIntent().getIntExtra("platform", 0);
        OxAdSdkManager sdk = OxAdSdkManager.getInstance();
        sdk.enableDebug(true);
        print("starting on platform " + platform);
        sdk.initialize(this, platform, () -> {
            print("start completed on platform " + sdk.getMediationPlatform(this)
                    + ", initialized: " + sdk.isSdkInitialed());
            // Loading waits for the completion callback, so it does not start before initialize
            // reports back.
            loadInterstitial();
        });
    }

    /** One interstitial for the placement "main_inter": loaded, shown once, every callback printed. */
    private void loadInterstitial() {
        OxInterstitialAdHelper interstitial = OxInterstitialAdHelper.createAd(this, "main_inter");
        interstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                print("interstitial loaded");
                if (!interstitialShown) {
                    interstitialShown = true;
                    interstitial.showAd("example");
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String error) {
                print("interstitial load failed: " + adUnitId + " " + error);
            }

            @Override
            public void onAdDisplayed() {
                print("interstitial displayed");
            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String error) {
                print("interstitial display failed: " + error);
            }

            @Override
            public void onAdClicked() {
                print("interstitial clicked");
            }

            @Override
            public void onAdClosed() {
                print("interstitial closed");
            }
        });
        // The listener is attached before loadAd so the load's results reach it.
        interstitial.loadAd();
    }

    /**
     * Writes to stdout, where the Robolectric run shows it, and to the screen.
     */
    private void print(String line) {
        System.out.println("[example] " + line);
        status.append(line + "\n");
    }
}
