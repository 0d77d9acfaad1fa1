/*
 * Models how an order is paid as a closed set of modes, each rendering itself as the JSON the pay
 * API takes.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject
import tracking.InstrumentEvent

enum class PaymentModeType { PAY_PAGE, UPI_INTENT, PPE_INTENT }

/** How the order is paid; jsonRepresentation is what the pay API receives as "paymentMode". */
sealed class PaymentMode(val type: PaymentModeType) {
    open val jsonRepresentation: JSONObject
        get() = JSONObject().put("type", type.name)
}

object PayPagePaymentMode : PaymentMode(PaymentModeType.PAY_PAGE)

/** Pays through the UPI app whose package is targetApp. */
data class UpiIntentPaymentMode(val targetApp: String) : PaymentMode(PaymentModeType.UPI_INTENT) {
    /**
     * super's getter returns a new object on each read, so adding targetApp never alters a shared
     * instance; for example UpiIntentPaymentMode("com.example.upi") gives
     * {"type":"UPI_INTENT","targetApp":"com.example.upi"}.
     */
    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.put("targetApp", targetApp)
}

/** Pays in the PhonePe app; the instrument is only reported in events. */
data class PpeIntentPaymentMode(val selectedInstrumentForEvents: InstrumentEvent?) : PaymentMode(PaymentModeType.PPE_INTENT)
