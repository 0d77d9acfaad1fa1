/*
 * Declares the SDK's result callbacks: view models report an ApiEvent to B2BCallback, while
 * merchants get SuccessResponse or ErrorResponse through B2BPGExternalCallback.
 */
package com.valdano.intent.sdk.api

import result.ApiEvent

/** Receives what a pay view model settles on. */
interface B2BCallback {
    fun onCallbackCompleted(apiEvent: ApiEvent)
}

/** The merchant's callback for startTransaction(TransactionRequest). */
interface B2BPGExternalCallback {
    fun onSuccess(response: SuccessResponse)
    fun onError(response: ErrorResponse)
}

data class SuccessResponse(val intentUrl: String?, val data: String?)

data class ErrorResponse(val errorCode: String, val errorMessage: String?)
