package tech.jalvalor.s13

import android.content.Context
import android.view.View
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * The optional MREC video adapter (tech.jalvalor.s8.ZZS8) as ZZS13 calls it. ZZS13 reaches it by
 * reflection and works without it.
 */
interface VideoMrecSSPInterface {
    fun init(context: Context, onComplete: () -> Unit)

    fun loadVideo(context: Context, adUnitId: String, adFormat: AdFormat, callback: VideoCallback)

    fun destroyVideo(ad: Any)
}

/** What a video load reports: the video view, a failure, or its impression. */
interface VideoCallback {
    fun onLoaded(video: View)

    fun onFailure()

    fun onImpression()
}
