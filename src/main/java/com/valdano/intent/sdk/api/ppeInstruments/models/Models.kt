/*
 * Value types for saved instruments: the instrument itself, the result codes of a fetch, and why
 * the link button is hidden.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

data class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int,
) {
    /**
     * Returns a changed copy; the original instrument keeps its availability.
     */
    fun updateAvailability(available: Boolean) = copy(isAvailable = available)
}

enum class InstrumentsResultCode {
    SUCCESS,
    SDK_INIT_NOT_CALLED,
    INVALID_TOKEN,
    APP_NOT_INSTALLED,
    FEATURE_NOT_ENABLED,
    NETWORK_UNAVAILABLE,
    ACTIVITY_WEAK_REF_DESTROYED,
    OLD_APP,
    APP_COMM_FAILED,
    API_TIME_OUT,
    INVALID_API_RESPONSE,
    DUPLICATE_INTENT_LAUNCH,
}

enum class LinkButtonHideReason {
    CONSENT_GRANTED,
    CONSENT_LIMIT_BREACHED,
    INVALID_CONSENT_URL,
    PPE_APP_NOT_FOUND_TO_HANDLE_INTENT,
}
