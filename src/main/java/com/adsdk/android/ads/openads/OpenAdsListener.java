package com.adsdk.android.ads.openads;

import com.adsdk.core.BaseAdListener;

/**
 * Open ads listener, inherited from BaseAdListener
 */
public abstract class OpenAdsListener extends BaseAdListener {

}
