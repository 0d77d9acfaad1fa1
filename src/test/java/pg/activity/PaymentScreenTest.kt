/*
 * Runs PgActivity under Robolectric through each payment mode and checks what the screen launches,
 * what it loads into its WebView, what it answers the page and what it returns to the caller.
 * payScreen registers an order on the per-test server, starts a transaction from a plain merchant
 * activity and builds PgActivity from the intent that start produced. The launchedApp,
 * finishedWith, webView and pageAnswer helpers poll through waitFor, because each outcome shows up
 * only after later main-looper work. Results are read from Robolectric shadows: the started
 * intent, the result code, and the result's "key_txn_result" or "key_error_code" extra.
 */
package pg.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import bridge.NativeSdkBridge
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest
import logging.DefaultLogSink
import logging.Logger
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.PaymentAppStub
import support.SdkTest
import webview.WebViewFragment

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest : SdkTest() {
    /**
     * JUnit makes a new test instance per test, so each test gets its own started caller; its
     * shadow records the intent that startTransaction starts for result.
     */
    private val merchant: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** PgActivity, started as PhonePeKt starts it for the given payment mode. */
    private fun payScreen(type: String, targetApp: String?, token: String = "tok"): ActivityController<PgActivity> {
        // The order is always registered under "tok", so a different token argument finds no order
        // on the server. For example, token = "unknown" in errorsFinishWithTheirCode gets a 401.
        // The 2500 paise show up as "25.00" in the UPI link.
        server.createOrder("tok", "ORDER", 2500)
        // org.json's put with a null value drops the key, so a null targetApp sends a paymentMode
        // without one.
        val json = JSONObject().put("paymentMode", JSONObject().put("type", type).put("targetApp", targetApp)).toString()
        PhonePeKt.startTransaction(merchant, TransactionRequest("ORDER", token, targetApp, json), 1)
        // nextStartedActivityForResult consumes the merchant's recorded start, and setup() takes
        // the screen through create, start and resume.
        return Robolectric.buildActivity(PgActivity::class.java, shadowOf(merchant).nextStartedActivityForResult.intent).setup()
    }

    private fun launchedApp(pg: PgActivity): Intent {
        // peek leaves the start queued so the wait can poll it, and the next line consumes it so a
        // later call sees only newer launches.
        waitFor { shadowOf(pg).peekNextStartedActivityForResult() != null }
        return shadowOf(pg).nextStartedActivityForResult.intent
    }

    private fun finishedWith(pg: PgActivity): Intent {
        // isFinishing turns true once the screen calls finish(), and resultIntent is whatever it
        // passed to setResult.
        waitFor { pg.isFinishing }
        return shadowOf(pg).resultIntent
    }

    private fun webView(pg: PgActivity): WebView {
        waitFor { pg.supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) != null }
        return (pg.supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) as WebViewFragment).webView
    }

    /**
     * Tests call the bridge object registered under JS_INTERFACE directly, as the page's script
     * would.
     */
    private fun bridge(pg: PgActivity) = shadowOf(webView(pg)).getJavascriptInterface(WebViewFragment.JS_INTERFACE) as NativeSdkBridge

    /** The page's last answer: the callback's name and its decoded response. */
    private fun pageAnswer(pg: PgActivity): Pair<String, String> {
        // Once any script has run, this check passes after one looper idle, so a later answer must
        // already be evaluated by then.
        waitFor { shadowOf(webView(pg)).lastEvaluatedJavascript != null }
        val script = shadowOf(webView(pg)).lastEvaluatedJavascript
        // For a script shaped like window.onCheck("…","B64"), the name is onCheck and the response
        // is the text between the last `,"` and `")`, then Base64-decoded.
        val response = script.substringAfterLast(",\"").substringBefore("\")")
        return script.substringAfter("window.").substringBefore("(") to String(Base64.decode(response, Base64.NO_WRAP))
    }

    @Test
    fun deepLinkPaymentEndsWithTheUpiAppsResult() {
        PaymentAppStub.installApp("com.upi.app", "upi")
        val pg = payScreen("UPI_INTENT", "com.upi.app").get()
        val launched = launchedApp(pg)
        assertEquals("com.upi.app", launched.`package`)
        // 2500 paise from payScreen gives am=25.00, and tr carries the order id.
        assertEquals("upi://pay?pa=merchant@stub&am=25.00&tr=ORDER", launched.dataString)
        // The progress bar is hidden while the UPI app is in front.
        assertEquals(View.GONE, pg.findViewById<View>(R.id.progressBar).visibility)
        // The app's query-style response is turned into the JSON that the screen returns.
        shadowOf(pg).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "txnId=T1&Status=SUCCESS"))
        val result = finishedWith(pg)
        assertEquals(Activity.RESULT_OK, shadowOf(pg).resultCode)
        assertEquals("SUCCESS", JSONObject(result.getStringExtra("key_txn_result")!!).getString("Status"))
    }

    @Test
    fun cancelledAppAndRecreationRules() {
        PaymentAppStub.installApp("com.upi.app", "upi")
        val controller = payScreen("UPI_INTENT", "com.upi.app")
        val launched = launchedApp(controller.get())
        // recreated after the launch: the saved answer is reused and the app is not opened again
        controller.recreate()
        val pg = controller.get()
        // Runs any work the new instance queued, so a relaunch would show up before the
        // assertNull.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(pg).peekNextStartedActivityForResult())
        // A cancel with no data still finishes the screen, with statusCode FAILED.
        shadowOf(pg).receiveResult(launched, Activity.RESULT_CANCELED, null)
        val result = finishedWith(pg)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pg).resultCode)
        assertEquals("FAILED", JSONObject(result.getStringExtra("key_txn_result")!!).getString("statusCode"))
    }

    @Test
    fun v1RequestOpensTheUpiApp() {
        PaymentAppStub.installApp("com.upi.app", "upi")
        // The V1 request carries the token inside its data JSON, so this order gets its own token.
        // 100 paise appears as am=1.00.
        server.createOrder("tok1", "ORDER1", 100)
        val data = JSONObject().put("token", "tok1").put("paymentMode", JSONObject().put("type", "UPI_INTENT")).toString()
        // The V1 flow is chosen by the KEY_B2B_PG_FLOW extra, and the target app comes from the
        // openIntentWithApp extra instead of paymentMode.
        val intent = Intent(app, PgActivity::class.java).putExtra("KEY_B2B_PG_FLOW", "V1")
            .putExtra("request", B2BPGRequest(null, data, mapOf("X-Test" to "1"))).putExtra("openIntentWithApp", "com.upi.app")
        val pg = Robolectric.buildActivity(PgActivity::class.java, intent).setup().get()
        assertEquals("upi://pay?pa=merchant@stub&am=1.00&tr=ORDER1", launchedApp(pg).dataString)
    }

    @Test
    fun payPageCompletesThroughTheBridge() {
        val pg = payScreen("PAY_PAGE", null).get()
        assertEquals(server.baseUrl + "/pay-page/ORDER", shadowOf(webView(pg)).lastLoadedUrl)
        // The page's JSON is passed back unchanged, and its statusCode decides the result code.
        bridge(pg).onTransactionComplete("""{"statusCode":"PAYMENT_SUCCESS"}""")
        val result = finishedWith(pg)
        assertEquals(Activity.RESULT_OK, shadowOf(pg).resultCode)
        assertEquals("""{"statusCode":"PAYMENT_SUCCESS"}""", result.getStringExtra("key_txn_result"))

        // Calling payScreen again re-registers "tok" and starts a second transaction from the same
        // merchant.
        val cancelled = payScreen("PAY_PAGE", null).get()
        bridge(cancelled).onTransactionComplete("""{"statusCode":"USER_CANCEL"}""")
        assertEquals("USER_CANCEL", JSONObject(finishedWith(cancelled).getStringExtra("key_txn_result")!!).getString("statusCode"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun payPageLinksLoadOnceAndErrorsReachTheScreenWithTheirDescription() {
        val pg = payScreen("PAY_PAGE", null).get()
        val client = shadowOf(webView(pg)).webViewClient
        // A hand-built main-frame GET request, as the WebView would hand to the client for a
        // tapped link.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.baseUrl + "/next")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true: the WebView does not go on to load the link itself after the client loaded it
        assertTrue(client.shouldOverrideUrlLoading(webView(pg), link))
        assertEquals(server.baseUrl + "/next", shadowOf(webView(pg)).lastLoadedUrl)

        // Clearing the log lets single() below see only the error's entry.
        ShadowLog.clear()
        // Points Logger at DefaultLogSink; the test then reads its output from ShadowLog under the
        // fragment's tag.
        Logger.sink = DefaultLogSink
        client.onReceivedError(webView(pg), link, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // single() fails unless exactly one entry was logged under the tag.
        val logged = ShadowLog.getLogsForTag("WebViewFragment_PPE").single().msg
        assertTrue(logged, logged.contains("pay page error net::ERR_NAME_NOT_RESOLVED at ${server.baseUrl}/next"))
    }

    @Test
    fun bridgeCallsAnswerThePage() {
        PaymentAppStub.installApp("com.upi.app", "upi")
        // Installs the payment app with a balance of 1000 paise, which the one-click checks below
        // are measured against.
        PaymentAppStub.install(balance = 1000)
        val pg = payScreen("PAY_PAGE", null).get()
        bridge(pg).getAllUPIApps("ctx", "onApps")
        val (name, apps) = pageAnswer(pg)
        assertEquals("onApps", name)
        assertEquals("com.upi.app", JSONArray(apps).getJSONObject(0).getString("packageName"))

        bridge(pg).isOneClickPayPossible("ctx", """{"subEntityId":"SUB","amountToCheck":900}""", "onCheck")
        // 900 fits within the 1000 balance, while 1001 below exceeds it and gives false.
        assertEquals("onCheck" to """{"isOneClickPayPossible":true}""", pageAnswer(pg))
        bridge(pg).isOneClickPayPossible("ctx", """{"subEntityId":"SUB","amountToCheck":1001}""", "onCheck")
        assertEquals("onCheck" to """{"isOneClickPayPossible":false}""", pageAnswer(pg))

        bridge(pg).invokeAppIntent("ctx", """{"intentUrl":"upi://pay?tr=1","targetPackageName":"com.upi.app"}""", "onIntent")
        val launched = launchedApp(pg)
        assertEquals("com.upi.app", launched.`package`)
        shadowOf(pg).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "Status=SUCCESS"))
        // The app's "Status=SUCCESS" reaches the page as JSON through the same callback name.
        assertEquals("onIntent" to """{"Status":"SUCCESS"}""", pageAnswer(pg))

        bridge(pg).invokeAppIntent("ctx", "not json", "onIntent")
        // Even an argument that is not JSON gets an answer through the named callback; only the
        // prefix is checked.
        assertTrue(shadowOf(webView(pg)).lastEvaluatedJavascript.startsWith("window.onIntent(\""))
    }

    @Test
    fun errorsFinishWithTheirCode() {
        // Every error path finishes with RESULT_CANCELED and puts the code in "key_error_code".
        fun errorOf(pg: PgActivity): String? = finishedWith(pg).getStringExtra("key_error_code").also {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(pg).resultCode)
        }
        // An intent with no extras names no flow.
        val noFlow = Robolectric.buildActivity(PgActivity::class.java, Intent(app, PgActivity::class.java)).setup().get()
        assertEquals("ERROR_SDK_INTERNAL_ERROR_NO_PG_VM", errorOf(noFlow))
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", errorOf(payScreen("UPI_INTENT", "com.upi.app", token = "unknown").get()))
        // The server answers 200 with success false for NETBANKING, which the screen reports as an
        // unparseable response.
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", errorOf(payScreen("NETBANKING", "com.upi.app").get()))
        assertEquals("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", errorOf(payScreen("UPI_INTENT", null).get()))
        assertEquals("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", errorOf(payScreen("UPI_INTENT", "com.absent.app").get()))
        val saved = """{"success":true,"data":{"instrumentResponse":{"redirectInfo":{"url":"ftp://page"}}}}"""
        PhonePeKt.startTransaction(merchant, TransactionRequest("ORDER", "tok", null, "{}"), 1)
        // A saved "B2B_PG_Response" extra supplies the screen's response, here a pay-page URL with
        // the ftp scheme.
        val intent = shadowOf(merchant).nextStartedActivityForResult.intent.putExtra("B2B_PG_Response", saved)
        assertEquals("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", errorOf(Robolectric.buildActivity(PgActivity::class.java, intent).setup().get()))
    }
}
