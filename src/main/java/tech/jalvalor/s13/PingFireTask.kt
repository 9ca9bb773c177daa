package tech.jalvalor.s13

import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Fires one tracking ping: a GET to url, sent when the task is made, on the caller's thread (not
 * the main thread). The answer is not read; a failure is logged.
 */
internal class PingFireTask(url: String) {
    init {
        try {
            ApiClient.request(url, "GET", null, null, null)
        } catch (e: Throwable) {
            AdController.logError(
                "ping=$url ${e.stackTraceToString()}",
                "ssp=s13&core=1.2.4&sv=${ZZS13.instance.getSdkVersion()}&av=1.2.4.0"
            )
        }
    }
}
