/*
 * Records an order's start as an analytics event. The SdkEvent name becomes the event name, and
 * the properties hold the request class, the factory's flowId, the order, the target app, the
 * payment mode type, the raw request and any instrument.
 */
package transaction

import events.ObjectFactory
import tracking.InstrumentEvent
import tracking.SdkEvent

/** The order event of startTransaction(TransactionRequest). */
open class PgEventRequest

/** The order event of the primitive startTransaction. */
class PgSimpleEventRequest : PgEventRequest()

object TransactionEvents {
    object Tracker {
        /**
         * The runtime class name tells the two order events apart, e.g. "PgSimpleEventRequest" for
         * the primitive start; a null instrumentEvent is stored as a null "instrument".
         */
        fun track(
            event: PgEventRequest,
            objectFactory: ObjectFactory,
            orderId: String,
            targetApp: String?,
            paymentModeType: String,
            requestString: String,
            sdkEvent: SdkEvent,
            instrumentEvent: InstrumentEvent?,
        ) = tracking.Tracker.track(
            sdkEvent.name, mapOf(
                "request" to event.javaClass.simpleName,
                "flowId" to objectFactory.get<String>("flowId"),
                "orderId" to orderId,
                "targetApp" to targetApp,
                "paymentModeType" to paymentModeType,
                "requestString" to requestString,
                "instrument" to instrumentEvent?.name,
            )
        )
    }
}
