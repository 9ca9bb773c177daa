package com.ogury.mobileads

import com.google.android.gms.ads.rewarded.RewardItem
import com.ogury.ad.OguryReward

/**
 * An Ogury reward as an AdMob reward item: the reward's name is the type and its value the amount,
 * 0 when the value is not a whole number.
 */
class OguryRewardAdapter(private val reward: OguryReward) : RewardItem {
    override fun getType(): String = reward.name

    override fun getAmount(): Int = reward.value?.toIntOrNull() ?: 0
}
