/*
 * Sends the V2 pay request. startApiCall builds the URL and a PaymentRequestBody from the Bundle's
 * request and posts it. Because the view model is its own listener, the main-thread answer goes
 * straight to the base class's success or failure handling. V2Factory builds it for a
 * ViewModelProvider with no callback.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import body.PaymentRequestBody
import com.valdano.intent.sdk.api.B2BCallback
import events.ObjectFactory
import network.ApiCallListener
import org.json.JSONObject
import request.B2bPgRequest
import util.PgFlowMapper

/** The V2 pay flow: posts the B2bPgRequest under "request" (token, payment mode, headers). */
class PgV2ViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?,
    callback: B2BCallback?,
) : BasePaymentViewModel(objectFactory, bundle, callback), ApiCallListener {

    /**
     * Read once at construction and null when the Bundle or its "request" entry is missing;
     * startApiCall requires it and fails at the !! otherwise.
     */
    private val request = bundle?.getParcelable<B2bPgRequest>("request")

    override fun startApiCall() {
        super.startApiCall()
        val request = this.request!!
        val url = PgFlowMapper.buildUrl(paymentHelper.objectFactory, "/apis/hermes", "/pg/v2/pay")
        val payload = paymentHelper.objectFactory.get(PaymentRequestBody::class.java)
        payload.put("token", request.token)
        // a payment mode that is not JSON is left out, and the API answers for its absence
        payload.put("paymentMode", runCatching { JSONObject(request.paymentModeJsonString) }.getOrNull())
        // sdkContext is added only when the base class supplies one.
        sdkContext?.let { payload.put("sdkContext", it.toJsonObject()) }
        // The request's headers go with the post, and the answer comes back through onSuccess or
        // onFailure on the main thread.
        paymentHelper.apiClient.post(url, request.headers, payload.toJsonString(), this)
    }

    override fun onSuccess(data: String?) = onApiCallSuccess(data)

    override fun onFailure(errorBody: String?, responseCode: Int) = onApiCallFailed(errorBody, responseCode)

    class V2Factory(private val objectFactory: ObjectFactory, private val bundle: Bundle?) : ViewModelProvider.Factory {
        // modelClass is ignored: every request gets a PgV2ViewModel, hence the unchecked cast.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = PgV2ViewModel(objectFactory, bundle, null) as T
    }
}
