package tech.jalvalor.s3

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Passes a full-screen ad's show events to the core's listener: shown is opened, dismissed is
 * close and then dismissed(). A reward listener given here is for an ad with no reward of its
 * own (an interstitial shown for a rewarded request): it earns one unit when dismissed.
 */
internal open class ShowCallback(
    private val listener: CrackleAdListener,
    private val zzs: ZZS17,
    private val dismissed: () -> Unit,
    private val userRewardListener: CrackleUserRewardListener? = null
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        listener.onAdOpened()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
    }

    override fun onAdClicked() {
        listener.onAdClick()
    }

    override fun onAdDismissedFullScreenContent() {
        userRewardListener?.onUserRewarded(CrackleReward(1, ""))
        listener.onAdClose()
        dismissed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        AdController.logError(
            "error= ${error.code}: ${error.message}",
            "ssp=s${zzs.getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
        )
        listener.onAdFailedToShow(zzs.getInternalErrorMsg())
    }
}

internal class InterstitialFullScreenCallback(
    listener: CrackleAdListener, zzs: ZZS17, dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed)

internal class AppOpenFullScreenCallback(
    listener: CrackleAdListener, zzs: ZZS17, dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed)

internal class RewardedShowCallback(
    listener: CrackleAdListener, zzs: ZZS17, dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed)

/** A rewarded interstitial shown for a rewarded request; its reward comes from show. */
internal class RewardedInterstitialShowCallback(
    listener: CrackleAdListener, zzs: ZZS17, dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed)

/** Main unit of a rewarded interstitial request. */
internal class RewardedInterstitialRootShowCallback(
    listener: CrackleAdListener, zzs: ZZS17, dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed)

/** An interstitial shown for a rewarded request: grants the reward itself. */
internal class RewardedFallbackShowCallback(
    listener: CrackleAdListener, userRewardListener: CrackleUserRewardListener, zzs: ZZS17,
    dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed, userRewardListener)

/** An interstitial shown for a rewarded interstitial request: grants the reward itself. */
internal class RewardedInterstitialFallbackShowCallback(
    listener: CrackleAdListener, userRewardListener: CrackleUserRewardListener, zzs: ZZS17,
    dismissed: () -> Unit
) : ShowCallback(listener, zzs, dismissed, userRewardListener)
