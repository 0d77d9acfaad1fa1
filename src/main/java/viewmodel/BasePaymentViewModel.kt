/*
 * Holds the shared state and result handling for the payment view models. A subclass starts the
 * API call and routes its answer to onApiCallSuccess or onApiCallFailed. Each of these tracks an
 * analytics event, turns the answer into an ApiEvent, and gives it to the optional B2BCallback and
 * to resultLiveData while clearing loadingLiveData. parseResponse decides which follow-up a
 * success body calls for. Every analytics call is wrapped, so a tracking exception is only logged
 * and never blocks delivery of the result.
 */
package viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import body.PaymentResponseBody
import com.valdano.intent.sdk.api.B2BCallback
import events.Analytics
import events.EventTracker
import events.ObjectFactory
import helper.PaymentHelper
import logging.Logger
import model.JsonBody
import model.SdkContext
import org.json.JSONObject
import paypage.PayPageContext
import result.ApiEvent
import result.ApiResponse

abstract class BasePaymentViewModel(
    internal val objectFactory: ObjectFactory,
    bundle: Bundle?,
    val callback: B2BCallback?
) : ViewModel() {

    /**
     * Used by subclasses that deliver results only through LiveData, leaving callback null.
     */
    constructor(objectFactory: ObjectFactory, bundle: Bundle?) : this(objectFactory, bundle, null)

    protected val paymentHelper: PaymentHelper = objectFactory.get(PaymentHelper::class.java)
    /**
     * Copied into every DeepLinkResponse, as an empty string when the bundle has no
     * "openIntentWithApp" entry.
     */
    val targetPackageName: String? = bundle?.getString("openIntentWithApp")
    protected val sdkContext: SdkContext? = bundle?.getParcelable("sdk_context")

    /**
     * Set only by onApiCallSuccess to the raw body; failures and handlePgResponse leave it
     * unchanged.
     */
    var resultToken: String? = null

    val resultLiveData = MutableLiveData<ApiEvent>()
    val loadingLiveData = MutableLiveData(false)

    /**
     * Overrides must call super so the started event is tracked before their request goes out.
     */
    @CallSuper
    open fun startApiCall() {
        try {
            val eventTracker = Analytics.objectFactory.get(EventTracker::class.java)
            eventTracker.track(eventTracker.createEvent("B2B_PG_API_CALL_STARTED"))
        } catch (ex: Exception) {
            Logger.logException("EventDebug", "error in send event", ex)
        }
    }

    /**
     * A body that does not parse gives a parse error. Otherwise the branches are checked in order.
     * An explicit success of false is an error even when URLs are present, while a missing success
     * field passes. A type of UPI_COLLECT, in any letter case, gives NoResponse. Next a non-blank
     * intentUrl gives a deep link, then a non-blank redirectInfo.url gives a WebView page. For
     * example, success true with type PAY_PAGE, no intentUrl and a redirect url yields a
     * WebViewResponse for that url.
     */
    internal fun parseResponse(data: String?): ApiResponse {
        val response = JsonBody.fromJsonString(
            json = data,
            objectFactory = objectFactory,
            bodyClass = PaymentResponseBody::class.java,
        ) ?: return ApiResponse.ParseErrorResponse(data)
        // Each value is read only when a branch below needs it.
        val instrumentResponse by lazy {
            JsonBody.getOrNull<JSONObject>(response.get<JSONObject>("data"), "instrumentResponse")
        }
        val instrumentType by lazy { JsonBody.getOrNull<String>(instrumentResponse, "type") }
        val intentUrl by lazy { JsonBody.getOrNull<String>(instrumentResponse, "intentUrl") }
        val url by lazy {
            JsonBody.getOrNull<String>(JsonBody.getOrNull<JSONObject>(instrumentResponse, "redirectInfo"), "url")
        }
        return when {
            response.get<Boolean?>("success") == false -> ApiResponse.ParseErrorResponse(data)
            "UPI_COLLECT".equals(instrumentType, true) -> ApiResponse.NoResponse
            !intentUrl.isNullOrBlank() -> ApiResponse.DeepLinkResponse(intentUrl ?: "", targetPackageName ?: "")
            !url.isNullOrBlank() -> ApiResponse.WebViewResponse(url ?: "", PayPageContext())
            else -> ApiResponse.ParseErrorResponse(data)
        }
    }

    internal fun onApiCallSuccess(result: String?) {
        resultToken = result
        try {
            val eventTracker = Analytics.objectFactory.get(EventTracker::class.java)
            eventTracker.track(eventTracker.createEvent("B2B_PG_API_CALL_SUCCESS"))
        } catch (ex: Exception) {
            Logger.logException("EventDebug", "error in send event", ex)
        }
        // The callback hears the event before LiveData; postValue lets this run off the main
        // thread.
        val event = ApiEvent.ApiResponseEvent(parseResponse(result))
        callback?.onCallbackCompleted(event)
        resultLiveData.postValue(event)
        loadingLiveData.postValue(false)
    }

    internal fun onApiCallFailed(errorBody: String?, responseCode: Int) {
        // ObjectFactory.context must already be set, or this throws before any event is delivered.
        val connectivityManager = ObjectFactory.context!!
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        val isConnected = (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting)
        // With no active network the message is always "Network unavailable.", even if a body came
        // back; otherwise a null body with code 503 becomes "Something went wrong: 503".
        val error: String = if (!isConnected) {
            "Network unavailable."
        } else {
            errorBody ?: "Something went wrong: $responseCode"
        }
        val params = mapOf("responseCode" to "$responseCode", "error" to error)
        try {
            val eventTracker = Analytics.objectFactory.get(EventTracker::class.java)
            val analyticsEvent = eventTracker.createEvent("B2B_PG_API_CALL_FAILED")
            for ((key, value) in params) {
                analyticsEvent.put(key, value)
            }
            eventTracker.track(analyticsEvent)
        } catch (ex: Exception) {
            Logger.logException("EventDebug", "error in send event", ex)
        }
        val event = ApiEvent.ApiResponseEvent(ApiResponse.ApiErrorResponse(error, responseCode))
        callback?.onCallbackCompleted(event)
        resultLiveData.postValue(event)
        loadingLiveData.postValue(false)
    }

    /** A saved pay API answer is parsed again instead of calling the API. */
    fun handlePgResponse(response: String?) {
        // Unlike onApiCallSuccess, this sends no analytics event, does not set resultToken and
        // does not call the callback.
        resultLiveData.postValue(ApiEvent.ApiResponseEvent(parseResponse(response)))
        loadingLiveData.postValue(false)
    }

    fun handleCollect() {
        try {
            val eventTracker = Analytics.objectFactory.get(EventTracker::class.java)
            eventTracker.track(eventTracker.createEvent("B2B_PG_HANDLE_COLLECT"))
        } catch (ex: Exception) {
            Logger.logException("EventDebug", "error in send event", ex)
        }
        val event = ApiEvent.ResultEvent(result = "OK", isCancelled = false, manuallyTriggered = null)
        callback?.onCallbackCompleted(event)
        // Setting value directly means this must run on the main thread, and observers get the OK
        // result at once; loadingLiveData is left unchanged.
        resultLiveData.value = event
    }

    companion object {

        @JvmStatic
        fun sendOpenAppFailedEvent(
            intentUri: String?,
            targetPackageName: String?,
            failureReason: String
        ) {
            // Null intentUri or targetPackageName values are still passed to put, as null.
            val params = mapOf(
                "intentUri" to intentUri,
                "targetPackageName" to targetPackageName,
                "failureReason" to failureReason
            )
            try {
                val eventTracker = Analytics.objectFactory.get(EventTracker::class.java)
                val analyticsEvent = eventTracker.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
                for ((key, value) in params) {
                    analyticsEvent.put(key, value)
                }
                eventTracker.track(analyticsEvent)
            } catch (ex: Exception) {
                Logger.logException("EventDebug", "error in send event", ex)
            }
        }
    }
}
