package tech.jalvalor.core_sdk

/**
 * An adapter's load or show failure: code -1 is an internal error, NO_FILL a request that got
 * no ad.
 */
class AdsError(val code: Int, val message: String = "") {

    companion object {
        const val NO_FILL = 204

        /** A request that got no ad. */
        val noFill: AdsError
            get() = AdsError(NO_FILL, "No Fill")
    }

    override fun toString(): String = "AdsError(code=$code, message=$message)"
}
