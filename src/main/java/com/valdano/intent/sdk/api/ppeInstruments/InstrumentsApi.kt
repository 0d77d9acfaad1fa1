/*
 * Turns the callback-based ApiClient.enqueue into one suspending call that returns the ApiResponse
 * of the saved-instruments request.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import events.Analytics
import helper.PaymentHelper
import kotlinx.coroutines.suspendCancellableCoroutine
import network.ApiResponse
import org.json.JSONObject
import util.PgFlowMapper
import kotlin.coroutines.resume

/**
 * Asks the saved-instruments API for the account's instruments under the token that
 * getUserInstruments saved. Cancelling the caller (its timeout) stops the wait, not the request.
 */
suspend fun instrumentsApiCall(account: PhonePeUserAccount, mappingId: String): ApiResponse {
    val factory = Analytics.getObjectFactory()
    val url = PgFlowMapper.buildUrl(factory, "/apis/hermes", "/pg/v1/instruments")
    // The token is read from the factory under KEY_PRIMER_TOKEN; if it is absent, org.json drops
    // the null and the body carries only mappingId.
    val body = JSONObject().put("mappingId", mappingId).put("token", factory.get<String>("KEY_PRIMER_TOKEN"))
    return suspendCancellableCoroutine { continuation ->
        factory.get(PaymentHelper::class.java).apiClient.enqueue(url, null, body.toString()) { continuation.resume(it) }
    }
}
