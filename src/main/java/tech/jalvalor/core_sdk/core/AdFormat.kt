package tech.jalvalor.core_sdk.core

/**
 * Ad formats the core asks an adapter for. Banner-type formats come in pairs: xB for a banner,
 * xU for a unified ad (a banner view or a native ad). p is the collapsible value the publisher
 * set for the format; w, h and t describe custom and adaptive sizes (t is "inline" or anchored).
 */
sealed class AdFormat {
    /** Banner, 320x50. */
    data class B(val p: String = "") : AdFormat()

    data class U(val p: String = "") : AdFormat()

    /** Large banner, 320x100. */
    data class LB(val p: String = "") : AdFormat()

    data class LU(val p: String = "") : AdFormat()

    /** Adaptive banner of width w. */
    data class AB(val w: Int, val t: String, val p: String) : AdFormat()

    data class AU(val w: Int, val t: String, val p: String) : AdFormat()

    /** Custom size w x h. */
    data class CB(val w: Int, val h: Int) : AdFormat()

    data class CU(val w: Int, val h: Int) : AdFormat()

    /** Medium rectangle, 300x250. */
    data object RB : AdFormat()

    data object RU : AdFormat()

    /** Leaderboard, 728x90. */
    data object LeB : AdFormat()

    data object LeU : AdFormat()

    /** Interstitial. */
    data object I : AdFormat()

    /** Rewarded. */
    data object R : AdFormat()

    /** Rewarded interstitial. */
    data object RI : AdFormat()

    /** App open. */
    data object AO : AdFormat()

    /** Native. */
    data object N : AdFormat()

    /** Full-screen native: an extra native unit shown in place of a full-screen ad. */
    data object FSN : AdFormat()
}
