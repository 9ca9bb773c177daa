// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.core.lifecycle;

public class LifecycleAdapter {
    private final Object owner;
    private boolean destroyed;

    public LifecycleAdapter(Object owner) {
        this.owner = owner;
    }

    public void onResume() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    @Override
    public String toString() {
        return "LifecycleAdapter(" + owner + (destroyed ? ", destroyed)" : ")");
    }
}
