package com.adsdk.android.ads.interstitial.max;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adsdk.core.CountdownView;
import com.adsdk.core.NativeInterstitialAdapter;
import com.prilaren.core.R;

/**
 * A full-screen Activity that renders native ads in native template layout.
 * Shows the ad content with a countdown that turns into a skip button.
 *
 * <p>Uses {@link NativeInterstitialAdapter} for programmatic rendering.
 */
public class OxNativeInterstitialActivity extends Activity {

    /**
     * The NativeInterstitialAdapter currently being displayed.
     */
    public static NativeInterstitialAdapter pendingAd;

    public FrameLayout rootView;
    public CountdownView countdownView;

    /**
     * Set the NativeInterstitialAdapter to be displayed by the next launched activity.
     */
    public static void setPendingAd(NativeInterstitialAdapter adapter) {
        // Must be set before this activity starts: onCreate reads it through attachAdView. It is
        // cleared only in onDestroy, and only when the activity is finishing.
        pendingAd = adapter;
    }

    /**
     * Set up countdown view with a 5 second timer in the top right corner; once finished it acts as skip button.
     */
    public final void setupCountdown() {
        FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(
                dpToPx(45), dpToPx(45));
        countdownParams.gravity = Gravity.TOP | Gravity.END;
        countdownParams.setMargins(0, dpToPx(25), dpToPx(14), 0);

        countdownView = new CountdownView(this);
        countdownView.setLayoutParams(countdownParams);

        countdownView.setTotalSeconds(5);

        countdownView.setTextSize(spToPx(16));
        countdownView.setIconSize(dpToPx(18));
        countdownView.setProgressColor(Color.parseColor("#e67e22"));
        countdownView.setBackgroundColor(Color.parseColor("#33000000"));
        countdownView.setTextColor(Color.WHITE);
        countdownView.setIconColor(Color.WHITE);

        // The skip listener is installed only after the 5 second countdown ends, so the ad cannot
        // be closed before then.
        countdownView.setOnCountdownFinishedListener(() -> {
            countdownView.setOnSkipClickListener(this::closeAd);
        });

        countdownView.start();
    }

    /**
     * Close the ad and finish the activity.
     */
    public final void closeAd() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView; Android throws if a feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ox_native_interstitial);
        rootView = findViewById(R.id.root_view);
        rootView.removeAllViews();
        rootView.setVisibility(View.VISIBLE);

        // The ad view is added first and the countdown after it, so the countdown draws on top in
        // the FrameLayout.
        attachAdView();

        setupCountdown();
        rootView.addView(countdownView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view is detached on every destroy, including recreation, so a later instance can
        // add it again.
        if (rootView != null && pendingAd != null && pendingAd.getAdView() != null) {
            rootView.removeView(pendingAd.getAdView());
        }
        // Close is reported only when finishing. On recreation pendingAd stays set for the next
        // instance.
        if (pendingAd != null && isFinishing()) {
            pendingAd.reportClose();
            pendingAd.destroy();
            pendingAd = null;
        }
        if (countdownView != null) {
            countdownView.stop();
        }
    }

    /**
     * Attach the ad view to the Activity.
     */
    public final void attachAdView() {
        if (pendingAd == null) {
            // With no pending ad, the screen shows only the countdown.
            return;
        }

        View adView = pendingAd.renderAdView(this);
        if (adView == null) {
            // finish() does not stop onCreate, so the countdown is still set up. onDestroy then
            // reports the close because isFinishing() is true.
            finish();
            return;
        }

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        adParams.gravity = Gravity.CENTER;

        // A View that still has a parent cannot be added again; addView would throw
        // IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        rootView.addView(adView, adParams);
    }

    public final int dpToPx(int dp) {
        // Example: 45dp at density 2.0 gives 90px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final int spToPx(int sp) {
        // scaledDensity includes the user's font scale. Example: 16sp at 3.0 gives 48px.
        return Math.round(sp * getResources().getDisplayMetrics().scaledDensity);
    }
}
