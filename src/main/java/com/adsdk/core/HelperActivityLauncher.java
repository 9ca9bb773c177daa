/*
 * Default methods that start FullScreenAdHelperActivity with the caller's tag as an extra and
 * close it through a broadcast; both do nothing for a null context.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.Intent;

import com.adsdk.android.ads.FullScreenAdHelperActivity;

public interface HelperActivityLauncher {
    default void finishHelperActivity(Context context, String tag) {
        if (context != null) {
            AdLogger.logDebugTagged(tag, "finish fullscreen ad helper activity.");
            // Closing depends on a receiver registered for this action, because the intent names
            // no component.
            Intent intent = new Intent("com.prilaren.intent.ACTION_FINISH");
            context.sendBroadcast(intent);
        }
    }

    default void startHelperActivity(Context context, String tag) {
        if (context != null) {
            AdLogger.logDebugTagged(tag, "start fullscreen ad helper activity.");
            Intent intent = new Intent(context, FullScreenAdHelperActivity.class);
            intent.putExtra("tag", tag);
            context.startActivity(intent);
        }
    }
}
