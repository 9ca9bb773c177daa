// Stand-in for the ThinkingData analytics SDK, not the SDK: the SDK can't be had here as a usable jar.
package cn.thinkingdata.analytics;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "StandIn.Thinking";

    private static final List<ThinkingAnalyticsSDK> instances = new CopyOnWriteArrayList<>();

    public final Config mConfig;
    private final List<TrackedEvent> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> userSets = new CopyOnWriteArrayList<>();
    private volatile int flushCount;

    /** Visits each instance; b_2 overrides a(ThinkingAnalyticsSDK). */
    public interface n {
        void a(ThinkingAnalyticsSDK instance);
    }

    public static class Config {
        public final String mToken;
        public final boolean mEnableAutoPush;

        public Config(String token, boolean enableAutoPush) {
            mToken = token;
            mEnableAutoPush = enableAutoPush;
        }
    }

    /** One autoTrack or trackWithDebugOnly call, kept for tests. */
    public static final class TrackedEvent {
        public final String name;
        public final JSONObject properties;
        public final boolean debugOnly;

        TrackedEvent(String name, JSONObject properties, boolean debugOnly) {
            this.name = name;
            this.properties = properties;
            this.debugOnly = debugOnly;
        }

        @Override
        public String toString() {
            return (debugOnly ? "debugOnly " : "") + name + " " + properties;
        }
    }

    /** Tests make instances; each one joins allInstances. */
    public ThinkingAnalyticsSDK(String token, boolean enableAutoPush) {
        mConfig = new Config(token, enableAutoPush);
        instances.add(this);
    }

    /** Calls the visitor for each current instance, in the caller's call (it is not a completion callback). */
    public static void allInstances(n visitor) {
        for (ThinkingAnalyticsSDK instance : new ArrayList<>(instances)) {
            visitor.a(instance);
        }
    }

    /**
     * Events are only kept in memory and logged here, never sent to a server as the ThinkingData
     * SDK sends them.
     */
    public void autoTrack(String eventName, JSONObject properties) {
        TrackedEvent event = new TrackedEvent(eventName, properties, false);
        events.add(event);
        Log.i(TAG, mConfig.mToken + " autoTrack " + event);
    }

    public void trackWithDebugOnly(String eventName, JSONObject properties) {
        TrackedEvent event = new TrackedEvent(eventName, properties, true);
        events.add(event);
        Log.i(TAG, mConfig.mToken + " trackWithDebugOnly " + event);
    }

    public void user_set(JSONObject properties) {
        userSets.add(properties);
        Log.i(TAG, mConfig.mToken + " user_set " + properties);
    }

    /**
     * Only counts and logs the call, whereas the ThinkingData SDK uploads its buffered events to
     * the receiving server on flush.
     */
    public void flush() {
        flushCount++;
        Log.i(TAG, mConfig.mToken + " flush");
    }

    // For tests.

    public List<TrackedEvent> getTrackedEvents() {
        return Collections.unmodifiableList(events);
    }

    public List<JSONObject> getUserSets() {
        return Collections.unmodifiableList(userSets);
    }

    public int getFlushCount() {
        return flushCount;
    }

    public static void reset() {
        instances.clear();
    }
}
