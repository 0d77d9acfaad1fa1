/*
 * Drives transactions end to end against the test server under Robolectric. callback collects
 * every SuccessResponse and ErrorResponse in results, and tests wait on its size because answers
 * arrive asynchronously. The cases cover UPI and app-intent answers with their order event, an API
 * error followed by cancelled and later results, the primitive request that launches PgActivity,
 * the checkout page, and how the V2 view model reads a pay answer.
 */
package com.valdano.intent.sdk.api

import android.app.Activity
import android.os.Bundle
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import events.Analytics
import events.EventTracker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pg.activity.PgActivity
import request.B2bPgRequest
import result.ApiEvent
import result.ApiResponse
import storage.PreferencesStore
import support.SdkTest
import tracking.InstrumentEvent
import viewmodel.PgV2ViewModel

@RunWith(RobolectricTestRunner::class)
class TransactionsTest : SdkTest() {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val results = mutableListOf<Any>()
    private val callback = object : B2BPGExternalCallback {
        override fun onSuccess(response: SuccessResponse) { results += response }
        override fun onError(response: ErrorResponse) { results += response }
    }

    @Test
    fun upiIntentAnswerReachesOnSuccessWithTheTargetApp() {
        server.createOrder("tok", "ORDER1", 1050)
        PhonePeKt.startTransaction(activity, TransactionRequest("ORDER1", "tok", UpiIntentPaymentMode("com.upi.app")), 7, callback)
        waitFor { results.isNotEmpty() }
        // The order amount 1050 appears in the link as am=10.50, and the success data pairs that
        // link with the requested target app.
        assertEquals(SuccessResponse("upi://pay?pa=merchant@stub&am=10.50&tr=ORDER1", "com.upi.app"), results.single())
        // the order event is stored, or already synced by the sync that the start launches
        val stored = JSONArray(Analytics.currentFactory().get(PreferencesStore::class.java).sdk.getString(EventTracker.KEY_EVENTS, null) ?: "[]")
        // single demands exactly one PG_PAY_V2 across server and store, so the test fails if the
        // event is missing or present in both places.
        val events = server.events + (0 until stored.length()).map { stored.getJSONObject(it) }
        val order = events.single { it.getString("name") == "PG_PAY_V2" }
        assertEquals("ORDER1", order.getJSONObject("properties").getString("orderId"))

        // The second start reuses the order with the in-app payment mode; its success data is only
        // a package name, not a link.
        PhonePeKt.startTransaction(activity, TransactionRequest("ORDER1", "tok", PpeIntentPaymentMode(InstrumentEvent.ONE_CLICK_PAY)), 7, callback)
        waitFor { results.size == 2 }
        assertEquals("com.valdano.app", (results[1] as SuccessResponse).data)
    }

    @Test
    fun apiErrorAndCancelledResultReachOnError() {
        // Token "unknown" matches no order on the server, so the API fails and the error message
        // carries the server's JSON body with code INVALID_TOKEN.
        PhonePeKt.startTransaction(activity, TransactionRequest("ORDER2", "unknown", UpiIntentPaymentMode("com.upi.app")), 7, callback)
        waitFor { results.isNotEmpty() }
        val error = results.single() as ErrorResponse
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", error.errorCode)
        assertEquals("INVALID_TOKEN", JSONObject(error.errorMessage!!).getString("code"))

        // isCancelled true turns the result into ErrorResponse("RESULT_CANCELED", result).
        PhonePeKt.onCallbackCompleted(ApiEvent.ResultEvent("gone", isCancelled = true, manuallyTriggered = null))
        assertEquals(ErrorResponse("RESULT_CANCELED", "gone"), results[1])
        // The second, uncancelled result delivers nothing, as the size check of 2 shows.
        PhonePeKt.onCallbackCompleted(ApiEvent.ResultEvent("done", isCancelled = false, manuallyTriggered = null))
        assertEquals(2, results.size)
    }

    @Test
    fun primitiveRequestStartsPgActivityForResult() {
        val json = """{"paymentMode":{"type":"UPI_INTENT","targetApp":"com.upi.app"}}"""
        // The primitive start takes no callback and only launches PgActivity for a result, here
        // with request code 9.
        PhonePeKt.startTransaction(activity, PrimitiveRequest("ORDER3", "tok", "com.upi.app", json), 9)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9, started.requestCode)
        assertEquals(PgActivity::class.java.name, started.intent.component!!.className)
        // The flow travels as the name "V2", and the B2bPgRequest keeps the type and the payment
        // mode JSON as given.
        assertEquals("V2", started.intent.getStringExtra("KEY_B2B_PG_FLOW"))
        assertEquals("com.upi.app", started.intent.getStringExtra("openIntentWithApp"))
        val request = started.intent.getParcelableExtra<B2bPgRequest>("request")!!
        assertEquals("UPI_INTENT", request.paymentModeType)
        assertEquals("com.upi.app", JSONObject(request.paymentModeJsonString).getString("targetApp"))
    }

    @Test
    fun checkoutPageDropsTheCallbackAndGetsThePayPage() {
        server.createOrder("tok", "ORDER4", 100)
        // The callback is set first to show that startCheckoutPage clears it; the outcome is read
        // from activeResultHandler's live data instead.
        PhonePeKt.externalCallback = callback
        PhonePeKt.startCheckoutPage(activity, "tok", "ORDER4", 3)
        assertNull(PhonePeKt.externalCallback)
        val handler = PhonePeKt.activeResultHandler!!
        waitFor { handler.resultLiveData.value != null }
        val response = (handler.resultLiveData.value as ApiEvent.ApiResponseEvent).response as ApiResponse.WebViewResponse
        // The page URL is the server's base URL plus "/pay-page/" and the order id.
        assertEquals(server.baseUrl + "/pay-page/ORDER4", response.url)
    }

    @Test
    fun payAnswerParseRules() {
        // The Bundle holds no "request", which parseResponse does not need; "openIntentWithApp"
        // supplies the deep link's target package.
        val viewModel = PgV2ViewModel(Analytics.currentFactory(), Bundle().apply { putString("openIntentWithApp", "com.upi.app") }, null)
        // org.json removes a key when put receives null, so a null intentUrl or redirect is
        // missing from the JSON rather than null.
        fun parse(success: Boolean, type: String, intentUrl: String?, redirect: String?) = viewModel.parseResponse(
            JSONObject().put("success", success).put("data", JSONObject().put("instrumentResponse", JSONObject()
                .put("type", type).put("intentUrl", intentUrl).put("redirectInfo", JSONObject().put("url", redirect)))).toString()
        )
        // The parse rules: success false is a parse error. An unlisted type such as "upi_collect"
        // gives NoResponse. UPI_INTENT yields its intentUrl with the Bundle's target app and
        // ignores redirectInfo. PAY_PAGE yields redirectInfo.url and is a parse error without one.
        // Text that is not JSON is a parse error too.
        assertTrue(parse(false, "UPI_INTENT", "upi://pay", null) is ApiResponse.ParseErrorResponse)
        assertEquals(ApiResponse.NoResponse, parse(true, "upi_collect", "upi://pay", null))
        val deepLink = parse(true, "UPI_INTENT", "upi://pay", "https://page") as ApiResponse.DeepLinkResponse
        assertEquals("upi://pay" to "com.upi.app", deepLink.deepLink to deepLink.targetPackageName)
        assertEquals("https://page", (parse(true, "PAY_PAGE", null, "https://page") as ApiResponse.WebViewResponse).url)
        assertTrue(parse(true, "PAY_PAGE", null, null) is ApiResponse.ParseErrorResponse)
        assertTrue(viewModel.parseResponse("<html>") is ApiResponse.ParseErrorResponse)
    }
}
