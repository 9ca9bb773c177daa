package tech.jalvalor.s3

/** Banner actions ZZS17 reports to AdController.onBannerAdAction. */
object AdsListener {
    const val ACTION_CLICK = "click"
    const val ACTION_IMPRESSION = "impression"
}
