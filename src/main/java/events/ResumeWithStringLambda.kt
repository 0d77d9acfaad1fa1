/*
 * Wraps a Continuation as a String callback, resuming the suspended caller with the delivered
 * value.
 */
package events

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeWithStringLambda(private val continuation: Continuation<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        continuation.resume(value)
    }
}
