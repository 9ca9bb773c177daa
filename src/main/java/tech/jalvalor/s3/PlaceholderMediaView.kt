package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.MediaView

/**
 * An empty MediaView that takes a video MediaView's slot in showMaxNativeAd when the host's
 * parent is neither a RelativeLayout nor a FrameLayout.
 */
internal class PlaceholderMediaView(context: Context) : MediaView(context)
