/*
 * Each request pairs a method name for the app with a Bundle of extras built only when extras() is
 * called. Both requests read the merchant id from the object factory at that moment, so it must
 * already be set.
 */
package requests

import android.os.Bundle
import events.ObjectFactory
import org.json.JSONObject

/** What the SDK asks the PhonePe app, through Analytics.execute; the app answers in JSON. */
sealed class ApiRequests(val method: String) {
    abstract fun extras(): Bundle

    /** The user's mapping id for this merchant: {"mappingId": "..."}. */
    class MappingRequest(private val objectFactory: ObjectFactory) : ApiRequests("getMappingId") {
        override fun extras() = Bundle().apply {
            putString("merchantId", objectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
        }
    }

    /** Whether one-click pay can pay amountToCheck to subEntityId: {"possible": true}. */
    class PossibilityCheck(
        private val objectFactory: ObjectFactory,
        private val subEntityId: String,
        private val amountToCheck: Number,
    ) : ApiRequests("isOneClickPayPossible") {
        override fun extras() = Bundle().apply {
            putString("merchantId", objectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
            putString("subEntityId", subEntityId)
            // The amount is truncated to a whole Long, so a Number of 10.9 is sent as 10.
            putLong("amountToCheck", amountToCheck.toLong())
        }

        /**
         * An answer that is not JSON, or that lacks a boolean "possible", reads as not possible.
         */
        fun isOcpPayPossible(response: String) = try {
            JSONObject(response).optBoolean("possible", false)
        } catch (e: Exception) {
            false
        }
    }
}
