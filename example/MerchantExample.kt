/*
 * The example: a merchant app that uses the SDK, run under Robolectric against the stand-ins in
 * stubs/. Input comes from system properties: example.orderId, example.token, example.amount (in
 * paise), example.upiApp and example.balance (what one-click pay may pay, in paise).
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.B2BPGExternalCallback
import com.valdano.intent.sdk.api.ErrorResponse
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.SuccessResponse
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import model.ConfigProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pg.activity.PgActivity
import stubs.PaymentAppStub
import stubs.PaymentServerStub
import util.PgFlowMapper
import java.lang.ref.WeakReference
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest

/**
 * Plays the merchant for both SDK surfaces: it is the provider that PhonePeUserAccount reports
 * instruments and consent to, and the external callback that startTransaction(TransactionRequest)
 * answers.
 */
class MerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider, B2BPGExternalCallback {
    /**
     * Set by every callback through say and cleared by the test before a wait, so waitFor returns
     * on whichever answer comes first.
     */
    var done = false
    lateinit var account: PhonePeUserAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        // Built in onCreate, so it exists once setup() has run; the activity is passed as itself
        // and again, wrapped in a WeakReference, as the provider.
        account = PhonePeUserAccount(this, WeakReference(this))
    }

    override fun onSuccess(response: SuccessResponse) = say("onSuccess: intentUrl=${response.intentUrl} data=${response.data}")
    override fun onError(response: ErrorResponse) = say("onError: ${response.errorCode} ${response.errorMessage}")
    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) =
        say("onInstrumentsReady: $resultCode $instruments ${additionalInfo.orEmpty()}")
    override fun showLinkButton() = say("showLinkButton")
    override fun hideLinkButton(reason: LinkButtonHideReason) = say("hideLinkButton: $reason")
    override fun onConsentGiven() = say("onConsentGiven")
    override fun onConsentNotGiven() = say("onConsentNotGiven")

    /**
     * Prints the callback and marks the run done; all seven callbacks route here, so any one of
     * them ends the current wait.
     */
    private fun say(line: String) {
        println("merchant <- $line")
        done = true
    }
}

@RunWith(RobolectricTestRunner::class)
class MerchantExample {
    /**
     * Each input falls back to a default when its system property is unset; amount and balance are
     * parsed with toLong, so a non-numeric value throws NumberFormatException before anything
     * runs.
     */
    private val orderId = System.getProperty("example.orderId", "ORDER-1")
    private val token = System.getProperty("example.token", "TOKEN-1")
    private val amount = System.getProperty("example.amount", "10000").toLong()
    private val upiApp = System.getProperty("example.upiApp", "com.example.upi")

    /**
     * Runs the main looper until done() holds or 10 seconds pass; idling lets callbacks posted to
     * the UI thread run, and a timeout returns quietly rather than failing the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() = PaymentServerStub().use { server ->
        // what the device and the merchant's backend provide
        PaymentAppStub.installApp(upiApp, "upi")
        // The default balance of 50000 paise is five times the default order amount of 10000.
        PaymentAppStub.install(balance = System.getProperty("example.balance", "50000").toLong())
        server.createOrder(token, orderId, amount, subEntityId = "STORE-1")
        // Grants consent under PaymentAppStub's mapping id for MERCHANT-1, with one ONE_CLICK_PAY
        // instrument that is marked unavailable.
        server.grantConsent(PaymentAppStub.mappingId("MERCHANT-1"), JSONArray().put(
            JSONObject().put("type", "ONE_CLICK_PAY").put("title", "One click").put("logoUrl", "https://logo").put("isAvailable", false).put("priority", 1)
        ))
        // setup() drives create, start and resume, so onCreate has built account before anything
        // is called on it.
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        // Points the SDK's config preferences at the local server's base URL; commit writes
        // synchronously, so the value is there before init.
        merchant.getSharedPreferences(ConfigProvider.PREFERENCES, 0).edit().putString(PgFlowMapper.SP_BASE_URL, server.baseUrl).commit()

        println("init: " + PhonePeKt.init(merchant, "MERCHANT-1", "FLOW-1", appId = "APP-1"))

        println("startTransaction($orderId, UPI intent to $upiApp)")
        // Request code 100 and the merchant as callback; the wait below ends at onSuccess or
        // onError.
        PhonePeKt.startTransaction(merchant, TransactionRequest(orderId, token, UpiIntentPaymentMode(upiApp)), 100, merchant)
        waitFor { merchant.done }

        println("startTransaction(primitive, $orderId)")
        val json = JSONObject().put("paymentMode", JSONObject().put("type", "UPI_INTENT").put("targetApp", upiApp)).toString()
        // The primitive form takes no callback; the next line expects it to have started an
        // activity for result from merchant, with request code 200.
        PhonePeKt.startTransaction(merchant, PrimitiveTransactionRequest(orderId, token, upiApp, json), 200)
        val started = shadowOf(merchant).nextStartedActivityForResult
        // Runs that intent in a real PgActivity, since under Robolectric a started activity is
        // only recorded, not launched.
        val payScreen = Robolectric.buildActivity(PgActivity::class.java, started.intent).setup().get()
        // Stops once the pay screen has either launched the UPI app or finished without it.
        waitFor { shadowOf(payScreen).peekNextStartedActivityForResult() != null || payScreen.isFinishing }
        // Only when a UPI app was launched does the test answer it; the response extra uses the
        // key=value&... form that UpiResponse.fromIntent splits on '&' and '='.
        shadowOf(payScreen).nextStartedActivityForResult?.let { upiLaunch ->
            println("UPI app opened: ${upiLaunch.intent.dataString}")
            // the UPI app pays and answers as UPI apps do
            shadowOf(payScreen).receiveResult(upiLaunch.intent, Activity.RESULT_OK,
                Intent().putExtra("response", "txnId=TXN-$orderId&responseCode=00&Status=SUCCESS&txnRef=$orderId"))
        }
        waitFor { payScreen.isFinishing }
        // resultIntent is null if the screen finished without setting a result, hence the safe
        // calls.
        val result = shadowOf(payScreen).resultIntent
        println("PgActivity result: code=${shadowOf(payScreen).resultCode} key_txn_result=${result?.getStringExtra("key_txn_result")} key_error_code=${result?.getStringExtra("key_error_code")}")

        println("getUserInstruments($token)")
        // Cleared because it is still true from the first transaction; otherwise the wait would
        // return at once.
        merchant.done = false
        merchant.account.getUserInstruments(token)
        waitFor { merchant.done }
        // Gives late answers, such as a consent or link-button callback after onInstrumentsReady,
        // time to be posted and run before the test ends.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
