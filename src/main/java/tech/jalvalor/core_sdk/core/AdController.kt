package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * The core's side of the adapters: it logs and reports what they send, keeps each ad they load
 * for its time to live, counts banner actions and shows full-screen native ads.
 */
object AdController {

    private const val TAG = "CrackleCore"

    /** An ad an adapter loaded, kept until expiresAt (elapsedRealtime, ms). */
    class RegisteredAd(
        val adapterName: String,
        val format: AdFormat,
        val ad: Any,
        val ttl: Int,
        val placementId: String,
        val crackleAd: CrackleAd,
        val uuid: String,
        val expiresAt: Long
    ) {
        /** Banner actions (click, impression) reported for this ad, in order. */
        val actions: MutableList<String> = CopyOnWriteArrayList()
    }

    private val ads = ArrayList<RegisteredAd>()

    /** Logs an adapter's error; tag names the adapter and its versions. */
    fun logError(message: String, tag: String) {
        Log.e(TAG, "$tag $message")
    }

    /** Logs a report line (no error) under its key. */
    fun report(key: String, value: String) {
        Log.i(TAG, "$key $value")
    }

    /**
     * Keeps a loaded ad (a list of views, a native ad or the network's full-screen ad) for ttl
     * minutes.
     */
    fun register(
        context: Context,
        adapterName: String,
        format: AdFormat,
        ad: Any,
        ttl: Int,
        placementId: String,
        crackleAd: CrackleAd,
        uuid: String
    ) {
        synchronized(ads) {
            removeExpired()
            ads.add(
                RegisteredAd(
                    adapterName, format, ad, ttl, placementId, crackleAd, uuid,
                    SystemClock.elapsedRealtime() + ttl * 60_000L
                )
            )
        }
    }

    /** The newest ad still within its time to live for this adapter, format and placement. */
    fun getAd(adapterName: String, format: AdFormat, placementId: String): RegisteredAd? {
        synchronized(ads) {
            removeExpired()
            return ads.lastOrNull {
                it.adapterName == adapterName && it.format == format && it.placementId == placementId
            }
        }
    }

    private fun removeExpired() {
        val now = SystemClock.elapsedRealtime()
        ads.removeAll { it.expiresAt <= now }
    }

    /** A banner's click or impression, for the ad registered under uuid. */
    fun onBannerAdAction(uuid: String, context: Context, adapterName: String, action: String) {
        val registered = synchronized(ads) {
            ads.lastOrNull { it.uuid == uuid && it.adapterName == adapterName }
        }
        registered?.actions?.add(action)
        Log.d(TAG, "ssp=s$adapterName action=$action uuid=$uuid")
    }

    /**
     * Shows a rendered ad view full-screen over the activity with a close button. The listener
     * gets opened and impression when it shows (a native ad's impression comes from the ad
     * itself), close when the user closes it (after the reward,
     * when a reward listener is given), or failed-to-show. The ad leaves the kept ads.
     */
    fun show(
        activity: Activity,
        adapterName: String,
        view: ViewGroup,
        listener: CrackleAdListener,
        ttl: Int,
        ad: Any,
        userRewardListener: CrackleUserRewardListener? = null
    ) {
        TaskRunner.runOnMainThread {
            try {
                synchronized(ads) { ads.removeAll { it.ad === ad } }
                (view.parent as? ViewGroup)?.removeView(view)
                val root = FrameLayout(activity)
                root.addView(
                    view, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                val close = ImageButton(activity)
                close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                close.setOnClickListener { dialog.dismiss() }
                root.addView(
                    close, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.END
                    )
                )
                dialog.setContentView(root)
                dialog.setOnShowListener {
                    listener.onAdOpened()
                    // A native ad reports its own impression once its view is on screen.
                    if (ad !is CrackleNativeAd) listener.onAdImpression()
                }
                dialog.setOnDismissListener {
                    // A native ad has no reward of its own: one unit for watching it to the end.
                    userRewardListener?.onUserRewarded(CrackleReward(1, ""))
                    listener.onAdClose()
                }
                dialog.show()
            } catch (error: Throwable) {
                logError(error.stackTraceToString(), "ssp=s$adapterName&core=1.2.4")
                listener.onAdFailedToShow(AdsError(-1, "Internal Error"))
            }
        }
    }
}
