package com.prilaren.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
            ShadowLooper.idleMainLooper();
        }
    }
}
