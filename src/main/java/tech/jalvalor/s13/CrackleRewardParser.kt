package tech.jalvalor.s13

import tech.jalvalor.core_sdk.CrackleReward

/** A reward string split on "|", "amount|type", as a reward; null when the amount is no number. */
internal fun List<String>.toCrackleReward(): CrackleReward? {
    val amount = getOrNull(0)?.trim()?.toIntOrNull() ?: return null
    return CrackleReward(amount, getOrNull(1)?.trim() ?: "")
}
