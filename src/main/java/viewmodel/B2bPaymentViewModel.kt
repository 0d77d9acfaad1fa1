/*
 * Runs the B2B pay API call for a payment screen. It reads a B2BPGRequest from the bundle and
 * posts it as a JSON body with the request's own headers. The API client's success and failure
 * callbacks go to the shared handlers in BasePaymentViewModel. The nested factory lets a
 * ViewModelProvider build it from an object factory and bundle.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import body.PaymentRequestBody
import com.valdano.intent.sdk.api.B2BPGRequest
import events.ObjectFactory
import network.ApiCallListener
import util.PgFlowMapper

class B2bPaymentViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?,
) : BasePaymentViewModel(objectFactory, bundle), ApiCallListener {

    private val request = bundle?.getParcelable<B2BPGRequest>("request")

    override fun startApiCall() {
        super.startApiCall()
        // The bundle must hold a "request" parcelable by now, otherwise the !! throws.
        val request = this.request!!
        // A request with no apiUrl falls back to "/pg/v1/pay", which is handed to buildUrl
        // together with "/apis/hermes".
        val apiUrl = if (request.apiUrl != null) request.apiUrl else "/pg/v1/pay"
        val url = PgFlowMapper.buildUrl(paymentHelper.objectFactory, "/apis/hermes", apiUrl)
        val payload = paymentHelper.objectFactory.get(PaymentRequestBody::class.java)
        request.data?.let { payload.put("request", it) }
        sdkContext?.let { payload.put("sdkContext", it.toJsonObject()) }
        paymentHelper.apiClient.post(url, request.headersMap, payload.toJsonString(), this)
    }

    override fun onSuccess(data: String?) {
        onApiCallSuccess(data)
    }

    override fun onFailure(errorBody: String?, responseCode: Int) {
        onApiCallFailed(errorBody, responseCode)
    }

    class B2bViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return B2bPaymentViewModel(objectFactory, bundle) as T
        }
    }
}
