/*
 * Tests the saved-instruments flow of PhonePeUserAccount through a merchant activity that records
 * each provider callback as a short string. instrumentsFor clears the record, requests instruments
 * for a token, waits for the expected last callback and returns the whole sequence. The test
 * server holds orders and consent, and PaymentAppStub installs the app with a balance. The cases
 * cover one-click pay availability, consent given in the app with state restore, the pre-checks in
 * order, and API answers that are unusable or late.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import events.ObjectFactory
import model.ConfigProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PaymentAppStub
import support.SdkTest
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SavedInstrumentsTest : SdkTest() {
    /** A merchant screen that records the provider's callbacks. */
    class MerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider {
        val calls = mutableListOf<String>()
        lateinit var account: PhonePeUserAccount

        override fun onCreate(savedInstanceState: Bundle?) {
            // AppCompatActivity requires an AppCompat theme, so it is set before super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
            // The provider is passed as a WeakReference, which on its own does not keep the
            // activity reachable.
            account = PhonePeUserAccount(this, WeakReference(this))
        }

        override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
            // Instruments follow the code as type:isAvailable pairs, with nothing added for a null
            // list; e.g. "ready SUCCESS ONE_CLICK_PAY:true UPI:false".
            calls += "ready $resultCode" + (instruments?.joinToString(" ", prefix = " ") { "${it.type}:${it.isAvailable}" } ?: "")
        }
        override fun showLinkButton() { calls += "show" }
        override fun hideLinkButton(reason: LinkButtonHideReason) { calls += "hide $reason" }
        override fun onConsentGiven() { calls += "consent given" }
        override fun onConsentNotGiven() { calls += "consent not given" }
    }

    private val merchant by lazy { Robolectric.buildActivity(MerchantActivity::class.java).setup().get() }
    /**
     * The mapping id the installed app gives merchant "MERCHANT"; consent on the server and the
     * link URL are both keyed by it.
     */
    private val mappingId get() = PaymentAppStub.mappingId("MERCHANT")
    private fun instrument(type: String, available: Boolean, priority: Int) = JSONObject().put("type", type).put("title", type)
        .put("logoUrl", "https://logo").put("isAvailable", available).put("priority", priority)

    private fun instrumentsFor(token: String, lastCall: String): List<String> {
        merchant.calls.clear()
        merchant.account.getUserInstruments(token)
        // Waiting for a specific last callback, not a count, lets a sequence of several callbacks
        // finish before it is read.
        waitFor { merchant.calls.lastOrNull() == lastCall }
        return merchant.calls.toList()
    }

    @Test
    fun instrumentsArriveWithOneClickPayMadeAvailable() {
        PaymentAppStub.install(balance = 1000)
        server.createOrder("tok", "ORDER", 500, "SUB")
        server.grantConsent(mappingId, JSONArray().put(instrument("ONE_CLICK_PAY", false, 1)).put(instrument("UPI", false, 2)))
        // With consent granted, the list arrives first and the link button is then hidden.
        // ONE_CLICK_PAY, listed as unavailable by the server, comes back true because the app's
        // check finds 500 within the balance of 1000 for sub-entity "SUB".
        assertEquals(listOf("ready SUCCESS ONE_CLICK_PAY:true UPI:false", "hide CONSENT_GRANTED"), instrumentsFor("tok", "hide CONSENT_GRANTED"))
        // over the balance, the check leaves it unavailable
        server.createOrder("tok", "ORDER", 5000, "SUB")
        assertEquals("ready SUCCESS ONE_CLICK_PAY:false UPI:false", instrumentsFor("tok", "hide CONSENT_GRANTED")[0])
    }

    @Test
    fun consentIsTakenInTheAppAndStateIsRestored() {
        PaymentAppStub.install(balance = 0)
        server.createOrder("tok", "ORDER", 500)
        // Without consent on the server, the only callback is show, for the link button.
        assertEquals(listOf("show"), instrumentsFor("tok", "show"))
        val saved = Bundle().also { merchant.account.onSaveInstanceState(it) }

        merchant.account.linkPhonePe()
        val launched = shadowOf(merchant).nextStartedActivityForResult.intent
        assertEquals("ppe://linkinstruments?mappingId=$mappingId", launched.dataString)
        assertEquals(PaymentAppStub.PACKAGE, launched.`package`)
        // While the first link launch is still pending, a second linkPhonePe reports
        // DUPLICATE_INTENT_LAUNCH instead of launching again.
        merchant.account.linkPhonePe()
        assertEquals("ready DUPLICATE_INTENT_LAUNCH", merchant.calls.last())

        // the user consents in the app, which tells the server
        server.grantConsent(mappingId, JSONArray().put(instrument("UPI", true, 1)))
        merchant.calls.clear()
        // A RESULT_OK return with Status SUCCESS gives consent given, then a new fetch that finds
        // the instrument just granted.
        shadowOf(merchant).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        waitFor { merchant.calls.lastOrNull() == "hide CONSENT_GRANTED" }
        assertEquals(listOf("consent given", "ready SUCCESS UPI:true", "hide CONSENT_GRANTED"), merchant.calls)

        // a recreated screen restores the consent url and the factory, and can link again
        val recreated = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        // The restored state lets linkPhonePe launch the same URL without fetching on the new
        // screen.
        recreated.account.onRestoreInstanceState(saved)
        recreated.account.linkPhonePe()
        val again = shadowOf(recreated).nextStartedActivityForResult.intent
        assertEquals(launched.dataString, again.dataString)
        // Status LIMIT leads to hiding with CONSENT_LIMIT_BREACHED, and a cancelled return with no
        // data to consent not given.
        shadowOf(recreated).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("Status", "LIMIT"))
        shadowOf(recreated).receiveResult(again, Activity.RESULT_CANCELED, null)
        waitFor { recreated.calls.size == 2 }
        assertEquals(listOf("hide CONSENT_LIMIT_BREACHED", "consent not given"), recreated.calls)
    }

    @Test
    fun preChecksFailInTheirOrder() {
        val context = ObjectFactory.context
        // With the factory context null, the flow stops at SDK_INIT_NOT_CALLED before any other
        // check; the context is put back for the later steps.
        ObjectFactory.context = null
        assertEquals(listOf("ready SDK_INIT_NOT_CALLED"), instrumentsFor("tok", "ready SDK_INIT_NOT_CALLED"))
        ObjectFactory.context = context
        // An empty token fails before the missing app is noticed.
        assertEquals("ready INVALID_TOKEN", instrumentsFor("", "ready INVALID_TOKEN")[0])
        assertEquals("ready APP_NOT_INSTALLED", instrumentsFor("tok", "ready APP_NOT_INSTALLED")[0])
        // Once the package exists, the feature flag is read from ConfigProvider's preferences
        // under "payment_options_is_enabled".
        PaymentAppStub.installApp(PaymentAppStub.PACKAGE, "other")
        val settings = app.getSharedPreferences(ConfigProvider.PREFERENCES, 0)
        settings.edit().putBoolean("payment_options_is_enabled", false).commit()
        assertEquals("ready FEATURE_NOT_ENABLED", instrumentsFor("tok", "ready FEATURE_NOT_ENABLED")[0])
        settings.edit().putBoolean("payment_options_is_enabled", true).commit()
        // Robolectric's ConnectivityManager shadow sets the active network to null for
        // NETWORK_UNAVAILABLE, then restores the saved one.
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        assertEquals("ready NETWORK_UNAVAILABLE", instrumentsFor("tok", "ready NETWORK_UNAVAILABLE")[0])
        connectivity.setActiveNetworkInfo(network)
        // With the network back, the app as installed with "other" fails the version check.
        assertEquals("ready OLD_APP", instrumentsFor("tok", "ready OLD_APP")[0])
        // the app can be opened but does not answer
        PaymentAppStub.installApp(PaymentAppStub.PACKAGE, "ppe")
        assertEquals("ready APP_COMM_FAILED", instrumentsFor("tok", "ready APP_COMM_FAILED")[0])
    }

    @Test
    fun apiAnswersOtherThanInstrumentsOrConsent() {
        PaymentAppStub.install(balance = 0)
        // Token "unknown" has no order on the server, so the answer is neither an instrument list
        // nor a consent refusal and reads as INVALID_API_RESPONSE.
        assertEquals("ready INVALID_API_RESPONSE", instrumentsFor("unknown", "ready INVALID_API_RESPONSE")[0])
        server.createOrder("tok", "ORDER", 500)
        // A timeout setting of 0 makes the fetch report API_TIME_OUT even for a valid order.
        app.getSharedPreferences(ConfigProvider.PREFERENCES, 0).edit().putInt("payment_options_api_timeout", 0).commit()
        assertEquals("ready API_TIME_OUT", instrumentsFor("tok", "ready API_TIME_OUT")[0])
    }
}
