package com.ogury.mobileads.internal

import com.google.android.gms.ads.AdRequest
import com.ogury.ad.OguryAdError

/**
 * Maps Ogury error codes to AdMob error codes. Codes without an AdMob counterpart are internal
 * errors.
 */
object OguryErrorHandler {
    fun getGoogleErrorCode(code: Int): Int = when (code) {
        OguryAdError.NO_INTERNET_CONNECTION -> AdRequest.ERROR_CODE_NETWORK_ERROR
        OguryAdError.NO_FILL -> AdRequest.ERROR_CODE_NO_FILL
        OguryAdError.INVALID_CONFIGURATION -> AdRequest.ERROR_CODE_INVALID_REQUEST
        else -> AdRequest.ERROR_CODE_INTERNAL_ERROR
    }
}
