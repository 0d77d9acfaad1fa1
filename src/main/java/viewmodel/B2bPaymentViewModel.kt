package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import body.PaymentRequestBody
import body.PaymentResponseBody
import com.valdano.intent.sdk.api.B2BPGRequest
import events.ObjectFactory
import model.JsonBody
import network.ApiCallListener
import org.json.JSONObject
import paypage.PayPageContext
import result.ApiResponse
import util.PgFlowMapper

class B2bPaymentViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?,
) : BasePaymentViewModel(objectFactory, bundle), ApiCallListener {

    private val request = bundle?.getParcelable<B2BPGRequest>("request")

    override fun startApiCall() {
        super.startApiCall()
        // Requires the bundle to hold a "request" parcelable, or this throws.
        val request = this.request!!
        // Falls back to "/pg/v1/pay" when the request gives no apiUrl.
        val apiUrl = if (request.apiUrl != null) request.apiUrl else "/pg/v1/pay"
        val url = PgFlowMapper.buildUrl(paymentHelper.objectFactory, "/apis/hermes", apiUrl)
        val payload = paymentHelper.objectFactory.get(PaymentRequestBody::class.java)
        // Only present fields are added to the payload.
        request.data?.let { payload.put("request", it) }
        sdkContext?.let { payload.put("sdkContext", it.toJsonObject()) }
        paymentHelper.apiClient.post(url, request.headersMap, payload.toJsonString(), this)
    }

    override fun onApiCallSuccess2(data: String?) {
        onApiCallSuccess(data)
    }

    override fun onApiCallFailed2(errorBody: String?, responseCode: Int) {
        onApiCallFailed(errorBody, responseCode)
    }

    override fun parseResponse(data: String?): ApiResponse {
        // Unparseable JSON gives ParseErrorResponse with the raw data.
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
        // The order decides the result. An explicit success=false wins, then UPI_COLLECT
        // (case-insensitive), then intentUrl over the redirect url.
        return when {
            response.get<Boolean>("success") == false -> ApiResponse.ParseErrorResponse(data)
            "UPI_COLLECT".equals(instrumentType, true) -> ApiResponse.NoResponse
            // The ?: "" fallbacks are only for typing. These branches run only for non-blank
            // values.
            !intentUrl.isNullOrBlank() -> ApiResponse.DeepLinkResponse(intentUrl ?: "", targetPackageName ?: "")
            !url.isNullOrBlank() -> ApiResponse.WebViewResponse(url ?: "", PayPageContext())
            else -> ApiResponse.ParseErrorResponse(data)
        }
    }

    class B2bViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?
    ) : ViewModelProvider.Factory {
        /**
         * Builds a B2bPaymentViewModel whatever modelClass is asked for. The unchecked cast relies
         * on the caller requesting that type.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return B2bPaymentViewModel(objectFactory, bundle) as T
        }
    }
}
