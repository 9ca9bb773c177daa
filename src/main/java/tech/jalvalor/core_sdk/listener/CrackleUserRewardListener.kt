package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.CrackleReward

/** Told when the user earns a rewarded ad's reward. */
interface CrackleUserRewardListener {
    fun onUserRewarded(reward: CrackleReward)
}
