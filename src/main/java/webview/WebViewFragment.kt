/*
 * Hosts the pay page and serves its native bridge calls. onCreateView builds a JavaScript-enabled
 * WebView, registers the factory's NativeSdkBridge under JS_INTERFACE with this fragment as its
 * callback, and loads the page. The page then asks for app launches, one-click pay checks or
 * completion. Each answer returns through sendResponse as a call to a named window function.
 * pendingIntentCall ties a launch to its result, and a new launch replaces it.
 */
package webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import base.PgBaseActivity
import bridge.ErrorResponses.buildErrorResponse
import bridge.NativeSdkBridge
import callbacks.BridgeCallback
import errors.ErrorCode.GENERIC_EXCEPTION
import events.Analytics
import events.ObjectFactory
import logging.Logger
import model.UpiResponse
import org.json.JSONObject
import pg.activity.ConsoleLogClient
import requests.ApiRequests.PossibilityCheck
import tracking.Tracker

/**
 * The pay page: loads "URL" in a WebView whose page talks to the SDK through NativeSdkBridge,
 * which this fragment answers as its BridgeCallback.
 */
class WebViewFragment : Fragment(), PaymentWebViewCallback, BridgeCallback {
    lateinit var webView: WebView
    private lateinit var objectFactory: ObjectFactory
    /** The context and callback name of the app launch in progress. */
    private var pendingIntentCall: Pair<String?, String?>? = null
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is created.
     */
    private val appLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onAppResult(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        objectFactory = requireArguments().getParcelable("data_factory") ?: Analytics.currentFactory()
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PaymentWebViewClient(this)
        webView.webChromeClient = ConsoleLogClient()
        // The lambda answers the factory's lookup of "bridgeCallback" with this fragment and
        // returns null for any other name, so the bridge is built already wired to this fragment.
        val bridge = objectFactory.get(NativeSdkBridge::class.java) { name, _ -> if (name == "bridgeCallback") this else null }
        webView.addJavascriptInterface(bridge, JS_INTERFACE)
        webView.loadUrl(requireArguments().getString("URL").orEmpty())
        return webView
    }

    override fun onError(url: String, error: String, title: String?) = Logger.error(TAG, "pay page error $error at $url, title $title")

    override fun onPageLoaded(url: String) = Logger.info(TAG, "pay page loaded: $url")

    override fun sendResponse(callbackName: String?, error: String?, status: String?, context: String?, response: String?) {
        if (callbackName.isNullOrBlank()) return
        // Each argument is JSON-quoted, so quotes and newlines stay inside string literals, and
        // null becomes a bare null; e.g. (null, "OK", "c1", null) gives null,"OK","c1",null.
        val args = listOf(error, status, context, response).joinToString(",") { if (it == null) "null" else JSONObject.quote(it) }
        // WebView methods must run on the UI thread, and sendResponse is reached from bridge and
        // result callbacks, so the script is posted to the WebView.
        webView.post { webView.evaluateJavascript("window.$callbackName($args)", null) }
    }

    override fun invokeIntent(context: String?, intentUrl: String, targetPackageName: String?, callbackName: String?) {
        // A null targetPackageName leaves the intent open to any app that handles the URL.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl)).setPackage(targetPackageName)
        // bridge calls arrive on the WebView's JavaScript thread
        requireActivity().runOnUiThread {
            try {
                // Set before launch so the result callback can find it, and cleared again when
                // launch throws, e.g. ActivityNotFoundException when no app handles the URL.
                pendingIntentCall = context to callbackName
                appLauncher.launch(intent)
            } catch (e: Exception) {
                pendingIntentCall = null
                Tracker.trackIntentResult("FAILED", e.localizedMessage)
                sendResponse(callbackName, buildErrorResponse(GENERIC_EXCEPTION, e.message), null, context, null)
            }
        }
    }

    /** The UPI app's answer goes back to the page; without one, a FAILED status body. */
    private fun onAppResult(result: ActivityResult) {
        // A result with no recorded launch is ignored; clearing the pair first means each launch
        // is answered once.
        val (context, callbackName) = pendingIntentCall ?: return
        pendingIntentCall = null
        val upiResponse = UpiResponse.fromIntent(result.data)?.toString()
        // SUCCESS requires both RESULT_OK and data that UpiResponse could read; a cancelled return
        // that carries data still counts as FAILED.
        Tracker.trackIntentResult(if (upiResponse != null && result.resultCode == Activity.RESULT_OK) "SUCCESS" else "FAILED", upiResponse)
        // The page always gets a Base64 body in the response slot, either the app's answer or the
        // factory's FAILED status JSON; error and status stay null.
        sendResponse(callbackName, null, null, context, encode(upiResponse ?: objectFactory.buildStatusBody("FAILED").toJsonString()))
    }

    override fun checkOneClickPay(context: String?, subEntityId: String, amountToCheck: Long, callbackName: String?) {
        val check = PossibilityCheck(objectFactory, subEntityId, amountToCheck)
        // The lambda wraps the verdict as {"isOneClickPayPossible": true} or false and
        // Base64-encodes it; sendResponse then moves the call onto the WebView's thread.
        Analytics.execute(objectFactory, check) { answer ->
            val response = JSONObject().put("isOneClickPayPossible", check.isOcpPayPossible(answer)).toString()
            sendResponse(callbackName, null, null, context, encode(response))
        }
    }

    override fun onTransactionComplete(paymentResponse: String?) {
        // Only a PgBaseActivity host receives the result; under any other host it is dropped.
        val activity = activity as? PgBaseActivity ?: return
        activity.runOnUiThread { activity.onWebViewResult(paymentResponse) }
    }

    /**
     * NO_WRAP keeps the Base64 text on one line, without the newline every 76 characters, so it
     * fits in one JavaScript string argument.
     */
    private fun encode(text: String) = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    companion object {
        private const val TAG = "WebViewFragment"
        /** The name under which the page finds the bridge. */
        const val JS_INTERFACE = "NativeSDK"
    }
}
