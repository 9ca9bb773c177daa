package com.prilaren.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs the example app under Robolectric, once on each platform; the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        for (int platform = 0; platform <= 1; platform++) {
            Intent intent = new Intent().putExtra("platform", platform);
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // Ads load on the SDK's own threads and post back: let the main looper run a while.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
