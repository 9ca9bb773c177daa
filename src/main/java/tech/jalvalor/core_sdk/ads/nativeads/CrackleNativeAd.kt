package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

/**
 * A loaded native ad: the network's own ad object in ad (rendered back by the adapter named
 * adapterName) and its assets.
 */
class CrackleNativeAd(
    val ad: Any?,
    val adapterName: String,
    val title: String?,
    val body: String?,
    val callToAction: String?,
    val store: String?,
    val advertiser: String?,
    val starRating: Double?,
    val icon: Uri?,
    val iconDrawable: Drawable?,
    val image: Uri?,
    val imageDrawable: Drawable?,
    val mediaContentView: View?,
    val isVideo: Boolean?
)
