package com.adsdk.core;

import java.util.List;

/**
 * Base of the rewarded tasks (MAX and Pangle) that the rewarded helpers load, cache and show.
 *
 * The helpers renew a reused task through AdTask's setters; these write the fields the tasks read,
 * so each load sends the new request tag, floor and ratio (delay).
 */
public abstract class RewardedAdapter extends AdCallbacks {
    /** The task's index in its request list. */
    public int layers;
    /** The request tag. */
    public long requestTime;
    /** The show tag. */
    public long adShowTag;
    /** The explored ad unit ids; only these get a floor. */
    public List<String> adUnitIds;
    /** The floor's revenue, raised by delay into the floor price of an explored unit. */
    public double floorRevenue;

    /**
     * Starts the load; the result goes to the listener.
     */
    public abstract void setTaskListener(AdCallbacks.LoadListener listener);

    /**
     * AdLoadRunner hands every task an AdTaskListener.
     */
    @Override
    public void setTaskListener(AdTaskListener listener) {
        setTaskListener(new AdCallbacks.LoadListener() {
            @Override
            public void onAdLoaded(AdTask adTask) {
                listener.onAdLoaded(adTask);
            }

            @Override
            public void onAdLoadFailed(AdTask adTask, String errorCode) {
                listener.onAdLoadFailed(adTask, errorCode);
            }
        });
    }

    /**
     * Shows the loaded ad for the placement.
     */
    public abstract void show(String placement);

    /**
     * Reports the loaded ad again, as a new load.
     */
    public abstract void reportLoadDuration();

    public abstract void destroy();

    public abstract void setExtra(String key, String value);

    @Override
    public int getFrequency() {
        return layers;
    }

    @Override
    public void setLoadStartTime(long loadTime) {
        this.requestTime = loadTime;
    }

    @Override
    public void setRequestTimestamp(long timestamp) {
        this.adShowTag = timestamp;
    }

    @Override
    public void setBidPrice(double bidPrice) {
        this.floorRevenue = bidPrice;
    }

    @Override
    public void setExtraParameters(List paramList) {
        this.adUnitIds = paramList;
    }
}
