package com.prilaren.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * The app's part: starts the SDK on the platform named by the "platform" extra (0 MAX, 1 AdMob)
 * and prints what comes back.
 */
public class ExampleActivity extends Activity {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        int platform = getIntent().getIntExtra("platform", 0);
        OxAdSdkManager sdk = OxAdSdkManager.getInstance();
        sdk.enableDebug(true);
        print("starting on platform " + platform);
        sdk.initialize(this, platform, () -> print("start completed on platform "
                + sdk.getMediationPlatform(this) + ", initialized: " + sdk.isSdkInitialed()));
    }

    private void print(String line) {
        System.out.println("[example] " + line);
        status.append(line + "\n");
    }
}
