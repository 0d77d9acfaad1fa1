/*
 * Checks a list of instruments for one of type ONE_CLICK_PAY; an empty list gives false.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument

object PhonePeInstrumentHelper {
    fun isOneClickInstrumentPresent(instruments: List<Instrument>) = instruments.any { it.type == "ONE_CLICK_PAY" }
}
