package com.adsdk.android.ads.openads;

import com.adsdk.core.AdListener;

/**
 * Open ads listener, inherited from AdListener
 */
public abstract class OpenAdsListener extends AdListener {

}
