package com.adsdk.core;

/**
 * Base of the ad tasks that the format helpers keep in their caches (AdLoadCallback and the
 * rewarded adapters).
 */
public abstract class AdCallbacks extends AdTask {

    /**
     * Hears a task's load result; it is AdTask's listener, so the one AdLoadRunner registers
     * reaches every task.
     */
    public interface LoadListener extends AdTask.AdTaskListener {
    }
}
