package tech.jalvalor.s3

import com.google.android.gms.ads.AdRequest
import tech.jalvalor.core_sdk.AdsError

/**
 * Maps a Mobile Ads load error code to the core's: no fill becomes AdsError.NO_FILL, any other
 * code is passed on as it is.
 */
internal fun getNoFillErrorCode(code: Int): Int =
    if (code == AdRequest.ERROR_CODE_NO_FILL) AdsError.NO_FILL else code
