package com.adsdk.oxdiscoveryplugin

/**
 * Which AdLTV_OneDay_TopNNPercent events were sent today. Stored as JSON (toJson, toIaaValueLtv).
 */
class IaaValueLtv {
    var isTop10 = false
    var isTop20 = false
    var isTop30 = false
    var isTop40 = false
    var isTop50 = false
    var isTop60 = false
}
