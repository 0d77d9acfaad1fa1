/*
 * The merchant-side callback contract for saved instruments: one call delivers the result code and
 * list, the others toggle the link button and report the consent outcome.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/** Implemented by the merchant; every call arrives on the UI thread. */
interface PhonePeUserAccountProvider {
    fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?)
    fun showLinkButton()
    fun hideLinkButton(reason: LinkButtonHideReason)
    fun onConsentGiven()
    fun onConsentNotGiven()
}
