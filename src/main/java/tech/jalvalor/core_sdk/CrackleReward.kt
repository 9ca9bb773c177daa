package tech.jalvalor.core_sdk

/** A reward earned from a rewarded ad. */
class CrackleReward(val amount: Int, val type: String)
