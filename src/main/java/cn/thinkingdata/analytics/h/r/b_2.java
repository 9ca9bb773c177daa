/*
 * Keeps a static list of a_2 events and feeds them to ThinkingAnalyticsSDK instances. a(a_2)
 * ignores null, gives allInstances a callback that sends and flushes the event for each instance
 * it is handed, then records the event. a(instance) replays every recorded event into one instance
 * and flushes once. send filters by e, d and the instance config before dispatching on a and f.
 */
package cn.thinkingdata.analytics.h.r;

import android.text.TextUtils;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import cn.thinkingdata.analytics.h.k;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private final static List<a_2> events = new ArrayList<>();

    public static void a(ThinkingAnalyticsSDK instance) {
        for (a_2 event : events) {
            send(event, instance);
        }
        instance.flush();
    }

    public static void a(final a_2 event) {
        if (null == event) {
            return;
        }
        ThinkingAnalyticsSDK.allInstances(new ThinkingAnalyticsSDK.n() {
            @Override
            public void a(ThinkingAnalyticsSDK instance) {
                b_2.send(event, instance);
                instance.flush();
            }
        });
        // Recorded after dispatch and never removed, so an event added twice is replayed twice by
        // a(instance).
        events.add(event);
    }

    private static void send(a_2 event, ThinkingAnalyticsSDK instance) {
        boolean scopeMatched = false;
        // 1: instances with auto push enabled; 2 and above: instances matching the event token, or all if it has none
        if (event.e == 1) {
            if (instance.mConfig.mEnableAutoPush) {
                scopeMatched = true;
            }
        } else if (event.e >= 2) {
            if (TextUtils.isEmpty(event.d) || TextUtils.equals(instance.mConfig.mToken, event.d)) {
                scopeMatched = true;
            }
        }

        if (scopeMatched) {
            if (event.a == k.TRACK) {
                if (event.f == 0) {
                    instance.autoTrack(event.b, event.c);
                } else if (event.f == 2) {
                    instance.trackWithDebugOnly(event.b, event.c);
                }
            } else if (event.a == k.USER_SET) {
                instance.user_set(event.c);
            }
        }
    }

}
