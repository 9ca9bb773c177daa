package com.adsdk.core;

public abstract class AdLoadCallback extends AdCallbacks {
    public abstract void reportLoadDuration();

    public abstract void show(String placement);

    /**
     * Sets an extra parameter on the ad. It is empty by default, so subclasses override it only
     * when they take extra parameters.
     */
    public void setExtra(String key, String value) {
    }

    public abstract void destroy();
}
