/*
 * Describes one ad load as a set of public fields: the ad unit, format, network, revenue and
 * timing. Subclasses must implement isValid and setTaskListener. Loaders report results through
 * the nested AdTaskListener, and prepare is an optional setup hook.
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.mediation.MaxAd;

import java.util.List;

public abstract class AdTask {

    public int frequency;
    public MaxAd maxAd;
    public String adFormat;
    public String adUnitId;
    public String creativeId;
    public String networkName;
    public double bidPrice;
    public double revenue;
    public long loadStartTime;
    public long requestTimestamp;
    public float delay;
    public List extraParameters;
    public String mediationTag;


    /**
     * Does nothing here; subclasses may override it to do setup before a load.
     */
    public void prepare(Context context) {

    }


    public abstract void setTaskListener(AdTaskListener adTaskListener);


    /**
     * AdTaskQueue.drainValidTasks and the helpers' isReady drop any task for which this returns
     * false.
     */
    public abstract boolean isValid();

    public String getAdFormat() {
        return this.adFormat;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public String getCreativeId() {
        return this.creativeId;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public MaxAd getMaxAd() {
        return this.maxAd;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public double getRevenue() {
        return this.revenue;
    }

    public void setRequestTimestamp(long timestamp) {
        this.requestTimestamp = timestamp;
    }

    public void setLoadStartTime(long loadTime) {
        this.loadStartTime = loadTime;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setExtraParameters(List extraParameters) {
        this.extraParameters = extraParameters;
    }

    /**
     * Stored unchanged; the parameter name marks the unit as seconds.
     */
    public void setDelay(float delaySec) {
        this.delay = delaySec;
    }

    /**
     * Receives the outcome of one task's load, either success or an error code.
     */
    public interface AdTaskListener {

        void onAdLoaded(AdTask adTask);

        void onAdLoadFailed(AdTask adTask, String errorCode);
    }
}
