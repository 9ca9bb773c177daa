/*
 * Receives an untyped success response or failure error from APS ad loads.
 */
package com.adsdk.android.ads.util;

public interface ApsAdCallback {

    void onSuccess(Object response);

    void onFailure(Object error);

}
