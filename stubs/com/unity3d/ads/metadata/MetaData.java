// Stand-in for the Unity Ads SDK, not the SDK: it cannot be had here as a usable jar.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** set() keeps values on this object; commit() adds them to one map that tests read. */
public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
        Log.d("StandIn-Unity", "commit " + values);
    }

    public static Map<String, Object> getCommitted() {
        synchronized (committed) {
            return Collections.unmodifiableMap(new HashMap<>(committed));
        }
    }

    public static void reset() {
        synchronized (committed) {
            committed.clear();
        }
    }
}
