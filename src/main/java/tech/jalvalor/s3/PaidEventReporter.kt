package tech.jalvalor.s3

/** Hands a paid event's value on to the revenue lambda, in currency units. */
internal object PaidEventReporter {
    /** valueMicros / divisor: 1,500,000 micros over 1,000,000 gives 1.5. */
    fun report(valueMicros: Long, divisor: Int, listener: (Double) -> Unit) {
        listener(valueMicros.toDouble() / divisor)
    }
}
