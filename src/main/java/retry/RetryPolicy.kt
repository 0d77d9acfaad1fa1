/*
 * A single attempt limit, with a shared default of three attempts.
 */
package retry

/** How often events are posted before a sync gives up until the next one. */
data class RetryPolicy(val maxAttempts: Int) {
    companion object {
        @JvmField
        val DEFAULT = RetryPolicy(3)
    }
}
