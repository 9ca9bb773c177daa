/*
 * A blank, title-less Activity whose only job is to close itself on request. It finishes when its
 * launching or re-delivered Intent carries is_finish=true, or when a finish-action broadcast
 * arrives. onCreate reads a log tag, checks the extra and registers the receiver, onNewIntent
 * checks again, and onDestroy unregisters.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.adsdk.core.AdLogger;

import java.lang.ref.WeakReference;

/**
 * 全屏广告的帮助 Activity，收到结束广播或带有 is_finish 参数的 Intent 时关闭自身。
 */
public class FullScreenAdHelperActivity extends Activity {

    /**
     * Null whenever no receiver is registered, so a second unregister call does nothing.
     */
    public BroadcastReceiver receiver;
    /**
     * Log tag taken from the "tag" extra; it stays null when the launching Intent has no such
     * extra.
     */
    public String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, which is why this comes
        // straight after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tag = getIntent().getStringExtra("tag");
        // Even when this finishes the activity, the receiver below is still registered, and
        // onDestroy then removes it.
        checkFinishExtra();
        registerFinishReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdLogger.logDebugTagged(tag, "FullScreenAdHelperActivity destroy");
        unregisterFinishReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // checkFinishExtra reads getIntent(), so the stored Intent must be replaced first for the
        // new extras to be seen.
        setIntent(intent);
        checkFinishExtra();
    }

    public final void checkFinishExtra() {
        if (getIntent().getBooleanExtra("is_finish", false)) {
            AdLogger.logDebugTagged(tag, "finish fullscreen ad helper activity.");
            finish();
        }
    }

    public final void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prilaren.intent.ACTION_FINISH");
        // Each registration creates a new receiver that holds this activity only weakly.
        receiver = new FinishActionReceiver(this);
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);
    }

    public final void unregisterFinishReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static class FinishActionReceiver extends BroadcastReceiver {
        /**
         * Weak, so the registered receiver does not keep a destroyed activity reachable; get() may
         * then return null.
         */
        public final WeakReference<Activity> activityRef;

        public FinishActionReceiver(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again although the filter already limits delivery to this
            // action.
            if ("com.prilaren.intent.ACTION_FINISH".equals(intent.getAction())) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
}
