package tech.jalvalor.s13

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import java.net.URL
import tech.jalvalor.core_sdk.core.TaskRunner

/** What a BannerAdLoader reports, on the main thread. */
interface BannerAdLoadListener {
    /** The banner's view and its size (width, height). */
    fun loaded(bannerView: View, bannerSize: Pair<Int, Int>)

    /** The request that failed: its ad unit id, position, orientation, tag and SSP. */
    fun loadFailed(
        adUnitId: String,
        isBottom: Boolean,
        crackleOrientation: String,
        tag: String,
        selectedSSP: String
    )
}

/**
 * Loads a banner creative, the image at the ad unit id's URL, into an ImageView, and reports it
 * with the image's own size. A failure hands the request back to the listener.
 */
class BannerAdLoader(private val context: Context) {

    fun load(adUnitId: String, listener: BannerAdLoadListener, tag: String, selectedSSP: String) {
        TaskRunner.runBackgroundTask {
            val bitmap = try {
                URL(adUnitId).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Throwable) {
                null
            }
            TaskRunner.runOnMainThread {
                if (bitmap != null) {
                    val imageView = ImageView(context)
                    imageView.setImageBitmap(bitmap)
                    listener.loaded(imageView, Pair(bitmap.width, bitmap.height))
                } else {
                    val orientation =
                        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            "landscape" else "portrait"
                    listener.loadFailed(adUnitId, false, orientation, tag, selectedSSP)
                }
            }
        }
    }
}
