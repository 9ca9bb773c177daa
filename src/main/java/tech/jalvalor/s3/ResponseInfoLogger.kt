package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import tech.jalvalor.core_sdk.core.AdController

/** Sends a load's response info to the core under ZZS17's tag. */
internal object ResponseInfoLogger {

    /** A filled request: its response text is reported. */
    fun log(responseInfo: ResponseInfo, text: String, controller: AdController, context: Context) {
        controller.report(text, tag())
    }

    /** A failed request: the error message with the response text is logged as an error. */
    fun log(responseInfo: String, message: StringBuilder, controller: AdController, context: Context) {
        controller.logError(message.append(' ').append(responseInfo).toString(), tag())
    }

    private fun tag(): String =
        "ssp=s${ZZS17.instance.getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
}
