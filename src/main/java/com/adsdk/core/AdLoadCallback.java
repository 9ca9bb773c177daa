package com.adsdk.core;

public abstract class AdLoadCallback extends AdCallbacks {
    public abstract void onLoaded();

    public abstract void onFailed(String errorMessage);

    /**
     * Optional hook. It is empty by default, so subclasses override it only when they need events.
     */
    public void onEvent(String type, String message) {
    }

    public abstract void onClosed();
}
