/*
 * Sends named analytics events with parameter maps through the current factory's
 * events.EventTracker. EventTracker here and the intent helpers on Tracker all funnel into
 * Tracker.track, which creates the event, copies every parameter (nulls included) onto it and
 * tracks it.
 */
package tracking

import core.PhonePeAppUtils
import events.Analytics
import events.ObjectFactory
import logging.Logger

enum class SdkEvent { INIT, PG_PAY_V2, PG_PAY_V2_SIMPLE }

enum class InstrumentEvent { UPI_DIRECT, ONE_CLICK_PAY }

/** For PpeIntentPaymentMode the order is paid in the PhonePe app. */
object TargetAppResolver {
    fun resolve(factory: ObjectFactory): String = PhonePeAppUtils.getPackageName(factory)
}

object EventTracker {
    /**
     * The enum constant's name becomes the event name, e.g. SdkEvent.PG_PAY_V2 is tracked as
     * "PG_PAY_V2".
     */
    fun trackEvent(event: SdkEvent, params: Map<String, Any?>) = Tracker.track(event.name, params)
}

/** Builds an event and hands it to the factory's events.EventTracker; failures are only logged. */
object Tracker {
    fun trackIntentInvoked(data: String?, context: String?, callbackName: String?) =
        track("BRIDGE_INVOKE_APP_INTENT_STARTED", mapOf("data" to data, "context" to context, "callback" to callbackName))

    fun trackIntentResult(result: String, response: String?) =
        track("BRIDGE_INVOKE_APP_INTENT_RESULT", mapOf("result" to result, "response" to response))

    fun trackOneClickPayChecked() = track("BRIDGE_ONE_CLICK_PAY_CHECKED", emptyMap())

    internal fun track(name: String, params: Map<String, Any?>) {
        try {
            val tracker = Analytics.currentFactory().get(events.EventTracker::class.java)
            val event = tracker.createEvent(name)
            params.forEach { (key, value) -> event.put(key, value) }
            tracker.track(event)
        } catch (e: Exception) {
            // Any exception, such as a factory that is not ready, ends here, so a tracking failure
            // does not propagate to the caller.
            Logger.error("EventDebug", "error in send event", e)
        }
    }
}
