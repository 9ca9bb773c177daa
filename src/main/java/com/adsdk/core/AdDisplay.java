/*
 * Contract for showing an ad in a container and hiding it.
 */
package com.adsdk.core;

import android.view.ViewGroup;

public interface AdDisplay {
    void showAd(ViewGroup adContainer);

    /**
     * Counterpart of showAd.
     */
    void hidAd();
}
