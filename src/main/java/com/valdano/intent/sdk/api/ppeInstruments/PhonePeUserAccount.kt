/*
 * Fetches a user's saved payment instruments from a server and, when consent is missing, launches
 * an external app to collect it. getUserInstruments runs ordered pre-checks, then on an IO
 * coroutine in the activity's lifecycle scope gets a mapping id, calls the instruments API under a
 * configurable timeout and passes the parsed response to handleApiResponse, which picks the
 * merchant callbacks. A consent response stores intentUrl, which linkPhonePe later launches
 * through the result launcher; onActivityResult then either re-runs getUserInstruments with the
 * stored token or reports refusal. Every merchant callback also emits an analytics event, and the
 * URL, token, launch flag and object factory survive recreation through the save and restore
 * methods.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import core.AnalyticsEvent
import core.MerchantCallback
import core.PhonePeAppUtils
import core.PhonePeSdk
import events.Analytics
import events.EventTracker
import events.ObjectFactory
import events.ResumeWithStringLambda
import events.syncEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import model.ConfigProvider
import model.JsonBody
import model.MappingResponse
import network.ApiResponse
import org.json.JSONArray
import org.json.JSONObject
import requests.ApiRequests.MappingRequest
import requests.ApiRequests.PossibilityCheck
import savedinstruments.ResponseType
import savedinstruments.SavedInstrument
import savedinstruments.SavedInstrumentsResponse
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the activity only weakly, so each merchant callback is posted with
 * activity.get()?.runOnUiThread and dropped if the activity is gone; posting to the UI thread is
 * needed because getUserInstruments does its network work on Dispatchers.IO.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider, private val activity: WeakReference<AppCompatActivity>
) {

    /**
     * Consent URL from the last CONSENT_NOT_GRANTED_TO_APP response; linkPhonePe launches it and
     * rejects it while it is still empty.
     */
    private var intentUrl: String = ""
    /**
     * Kept so that a successful consent result can call getUserInstruments again with the same
     * token.
     */
    private var token: String = ""
    /**
     * Set when the consent intent is launched and cleared on its result, so a second linkPhonePe
     * call in between reports DUPLICATE_INTENT_LAUNCH instead of launching again.
     */
    private val isIntentLaunched = AtomicBoolean(false)
    /**
     * Assigned by getUserInstruments after its init check, or by onRestoreInstanceState; any
     * member reading it earlier, such as linkPhonePe through isInvalidConsentUrl, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var objectFactory: ObjectFactory

    /**
     * Registered during construction, and AndroidX only allows registerForActivityResult before
     * the activity reaches STARTED, so the instance must be created early, for example in
     * onCreate. It is null when the weak reference was already cleared, and launch then does
     * nothing.
     */
    private val resultLauncher: ActivityResultLauncher<Intent>? =
        activity.get()?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onActivityResult(it)
        }

    init {
        PhonePeSdk.init()
    }

    private fun onActivityResult(result: ActivityResult) {
        // Cleared first, so linkPhonePe can launch again whichever branch follows.
        isIntentLaunched.set(false)
        Logger.info(PhonePeUserAccount::class.java.simpleName, "got result from ppe app")

        val resultCodeStr = result.resultCode.toString()
        val resultData = result.data?.extras?.getString("Status") ?: ""
        sendEvent("PHONEPE_APP_RETURNED_RESULT", mapOf("resultCodeStr" to resultCodeStr, "resultData" to resultData))

        // Three outcomes: RESULT_OK with Status "SUCCESS" counts as consent and re-fetches
        // instruments with the stored token; RESULT_OK with any other Status, or none, hides the
        // link button as CONSENT_LIMIT_BREACHED; any other result code, such as RESULT_CANCELED,
        // means consent was not given.
        if (result.resultCode == Activity.RESULT_OK && result.data?.extras?.getString("Status") == "SUCCESS") {
            sendMerchantCallbackEvent(MerchantCallback.ON_CONSENT_GIVEN)
            activity.get()?.runOnUiThread { callback.onConsentGiven() }
            getUserInstruments(token)
        } else if (result.resultCode == Activity.RESULT_OK) {
            sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
        } else {
            activity.get()?.runOnUiThread {
                // Here the analytics event is sent inside the UI-thread block, so it is skipped
                // when the activity is already gone, unlike in the consent-given branch.
                sendMerchantCallbackEvent(MerchantCallback.ON_CONSENT_NOT_GIVEN)
                callback.onConsentNotGiven()
            }
        }
    }

    /**
     * Fetches the user's saved PhonePe instruments for the given token and reports the result through the callback.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        // Checked before objectFactory is assigned; a null context ends the call with
        // SDK_INIT_NOT_CALLED and no other side effect.
        if (ObjectFactory.context == null) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
            return
        }
        objectFactory = Analytics.getObjectFactory()
        // The field copy feeds the re-fetch in onActivityResult; the next call also saves it
        // through the object factory under KEY_PRIMER_TOKEN.
        this@PhonePeUserAccount.token = token
        Analytics.getObjectFactory().saveString("KEY_PRIMER_TOKEN", token)
        // Runs in its own scope, not tied to the activity, and is not awaited before the
        // pre-checks.
        CoroutineScope(Dispatchers.IO).launch { syncEvents() }

        Logger.info(PhonePeUserAccount::class.java.simpleName, "getUserInstruments called")
        PhonePeSdk.trackEvent(AnalyticsEvent.SDK_GET_SAVED_INSTRUMENTS, null)

        val intentScheme = if (!Analytics.isSimEnvironment(objectFactory)) INTENT_URL_SCHEME else INTENT_URL_SCHEME_SIM

        // Checks run top to bottom and the first failing one wins: with an empty token and the app
        // not installed the result is INVALID_TOKEN. OLD_APP means no activity in the app's
        // package resolves the link scheme.
        val preCheckFailure = when {
            token.isEmpty() -> InstrumentsResultCode.INVALID_TOKEN
            !PhonePeAppUtils.isInstalled(objectFactory) -> InstrumentsResultCode.APP_NOT_INSTALLED
            !isFeatureEnabled() -> InstrumentsResultCode.FEATURE_NOT_ENABLED
            !isNetworkAvailable(objectFactory) -> InstrumentsResultCode.NETWORK_UNAVAILABLE
            activity.get() == null -> InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
            PhonePeAppUtils.queryActivities(objectFactory, getPhonePeIntent(intentScheme))
                .isNullOrEmpty() -> InstrumentsResultCode.OLD_APP

            else -> null
        }
        if (preCheckFailure != null) {
            Logger.info(PhonePeUserAccount::class.java.simpleName, "pre-checks failed with $preCheckFailure")
            sendInstrumentsReadyCallback(preCheckFailure)
            return
        }
        Logger.info(PhonePeUserAccount::class.java.simpleName, "pre-checks passed")

        // get() is read again after the pre-checks; if the activity was collected meanwhile, no
        // coroutine starts and no callback is sent. The coroutine is cancelled together with the
        // activity's lifecycle.
        activity.get()?.lifecycleScope?.launch(Dispatchers.IO) {
            val mappingId = getUserMappingId()
            // A null or blank mapping id, including an absent mappingId field, ends with
            // APP_COMM_FAILED and no API call.
            if (mappingId.isNullOrBlank()) {
                sendInstrumentsReadyCallback(InstrumentsResultCode.APP_COMM_FAILED)
                return@launch
            }

            sendEvent("SAVED_INSTRUMENTS_API_CALL_STARTED")
            val jsonResponse = startGetInstrumentsApiCall(mappingId)

            // status is what the final analytics event reports: "FAILED" on timeout, otherwise the
            // value handleApiResponse returns.
            val status =
                if (jsonResponse == null /* == api timed out */) {
                    Logger.info(PhonePeUserAccount::class.java.simpleName, "api timeout")
                    sendInstrumentsReadyCallback(InstrumentsResultCode.API_TIME_OUT)
                    "FAILED"
                } else {
                    Logger.info(PhonePeUserAccount::class.java.simpleName, "reading response")
                    // The body is parsed into SavedInstrumentsResponse with the shared object
                    // factory before handleApiResponse inspects its type.
                    val response = jsonResponse.body
                    val responseObject = JsonBody.fromJsonString(response, Analytics.getObjectFactory(),
                        SavedInstrumentsResponse::class.java)
                    handleApiResponse(responseObject, jsonResponse)
                }
            // handleApiResponse returns String?, hence the empty-string fallback.
            sendEvent("SAVED_INSTRUMENTS_API_CALL_RESULT", mapOf("status" to (status ?: "")))
        }
    }

    /**
     * Builds an intent for the given uri, targeted at the PhonePe app package.
     */
    private fun getPhonePeIntent(uri: String): Intent {
        // The intent has no action, so it resolves only by its data URI within the app's package;
        // both the OLD_APP pre-check and linkPhonePe query activities with this shape.
        val packageName = PhonePeAppUtils.getPackageName(objectFactory)
        val intent = Intent()
        intent.data = Uri.parse(uri)
        intent.setPackage(packageName)
        return intent
    }

    /**
     * Connected or connecting both count as available; a null active network means offline.
     */
    private fun isNetworkAvailable(objectFactory: ObjectFactory): Boolean {
        val connectivityManager =
            objectFactory.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    private suspend fun getUserMappingId(): String? {
        // In the sim environment the default mapping id is used and no request is made.
        if (Analytics.isSimEnvironment(objectFactory)) {
            return objectFactory.getDefaultMappingId()
        }
        val mappingRequest = MappingRequest(objectFactory)
        // Suspends until ResumeWithStringLambda resumes the continuation with the mapping response
        // body, which is then parsed for its mappingId field.
        val response = suspendCoroutine<String> { continuation ->
            Analytics.execute(objectFactory, mappingRequest, ResumeWithStringLambda(continuation))
        }
        return JsonBody.fromJsonString(response, objectFactory, MappingResponse::class.java).get("mappingId") as String?
    }

    /**
     * Timeout in milliseconds comes from SP_API_TIMEOUT_INT, 3000 when the key is absent; if the
     * call has not finished by then, withTimeoutOrNull cancels it and returns null, which
     * getUserInstruments reports as API_TIME_OUT.
     */
    private suspend fun startGetInstrumentsApiCall(mappingId: String): ApiResponse? = withTimeoutOrNull(
        objectFactory.get(ConfigProvider::class.java).sharedPreferences.get().getInt(SP_API_TIMEOUT_INT, 3000).toLong(),
    ) {
        instrumentsApiCall(this@PhonePeUserAccount, mappingId)
    }

    private suspend fun handleApiResponse(response: SavedInstrumentsResponse, apiResponse: ApiResponse): String? {
        // A missing type becomes "", and any unknown name makes valueOf throw, so both map to
        // INVALID.
        val responseType = try {
            ResponseType.valueOf(response.get("type") as String? ?: "")
        } catch (e: IllegalArgumentException) {
            ResponseType.INVALID
        }
        return when (responseType) {
            ResponseType.CONSENT_NOT_GRANTED_TO_APP -> {
                Logger.info(PhonePeUserAccount::class.java.simpleName, "consent not granted type")
                // Stored for linkPhonePe and for saved state even when it fails the validation
                // below.
                intentUrl = response.get("intentUrl") as String? ?: ""
                if (isInvalidConsentUrl(intentUrl)) {
                    Logger.info(PhonePeUserAccount::class.java.simpleName, "invalid consent url")
                    sendInstrumentsReadyCallback(InstrumentsResultCode.INVALID_API_RESPONSE, additionalInfo = apiResponse.body)
                } else {
                    Logger.info(
                        PhonePeUserAccount::class.java.simpleName,
                        "all good in getUserInstruments(consent not given), giving callback to show link button"
                    )
                    sendMerchantCallbackEvent(MerchantCallback.SHOW_LINK_BUTTON)
                    activity.get()?.runOnUiThread { callback.showLinkButton() }
                }
                "SUCCESS"
            }

            ResponseType.INSTRUMENTS_LIST_AVAILABLE -> {
                Logger.info(PhonePeUserAccount::class.java.simpleName, "saved instr type")
                // The parsed list is cached on the response, so a second read reuses
                // response.instruments; elements of instrumentList that are not JSON objects are
                // skipped, and an absent or empty array gives an empty list.
                val savedInstruments = response.instruments ?: run {
                    val tempList = ArrayList<SavedInstrument>()
                    val jsonArray = response.get("instrumentList") as JSONArray?
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (k in 0 until jsonArray.length()) {
                            val innerObject = JsonBody.get(jsonArray, k) as JSONObject? ?: continue
                            val savedInstrument = JsonBody.fromJsonString(innerObject.toString(),
                                response.objectFactory, SavedInstrument::class.java)
                            tempList.add(savedInstrument)
                        }
                    }
                    response.instruments = tempList
                    tempList
                }

                // type, title, logoUrl and priority are cast as non-null, so each entry must carry
                // them; subTitle and accountId may be missing. priority accepts any JSON number
                // and is truncated to Int.
                val pgInstruments = savedInstruments.map { savedInstrument ->
                    Instrument(
                        type = savedInstrument.get("type") as String,
                        title = savedInstrument.get("title") as String,
                        subTitle = savedInstrument.get("subTitle") as String?,
                        logoUrl = savedInstrument.get("logoUrl") as String,
                        accountId = savedInstrument.get("accountId") as String?,
                        isAvailable = savedInstrument.isAvailable(),
                        priority = (savedInstrument.get("priority") as Number).toInt()
                    )
                }.toMutableList()

                // An absent amount counts as 0, which alone rules out the possibility check.
                val amountToCheck = response.details().get("amountToCheck") as Int? ?: 0
                val subEntityId = response.details().get("subEntityId") as String?
                val appCommRequired = !Analytics.isSimEnvironment(objectFactory) && amountToCheck > 0 && !subEntityId.isNullOrBlank() && PhonePeInstrumentHelper.isOneClickInstrumentPresent(
                    pgInstruments
                )

                // The possibility check runs only when all four hold: not sim, amountToCheck above
                // 0, a non-blank subEntityId and a one-click instrument in the list. Example:
                // amountToCheck 500 with a blank subEntityId skips it and reports SUCCESS with
                // appCommRequired false.
                if (!appCommRequired) {
                    Logger.info(PhonePeUserAccount::class.java.simpleName, "app comm not required")
                    sendInstrumentsReadyCallback(
                        resultCode = InstrumentsResultCode.SUCCESS, instruments = pgInstruments, appCommRequired = false
                    )
                } else {
                    Logger.info(PhonePeUserAccount::class.java.simpleName, "app comm required")
                    val isOcpPayPossibleCheck = PossibilityCheck(
                        objectFactory,
                        subEntityId = response.details().get("subEntityId") as String? ?: "",
                        amountToCheck = amountToCheck
                    )
                    // Suspends on the IO coroutine until the check's response string arrives;
                    // isOcpPayPossible then interprets it.
                    val checkResponse = suspendCoroutine<String> { continuation ->
                        Analytics.execute(objectFactory, isOcpPayPossibleCheck, ResumeWithStringLambda(continuation))
                    }
                    val isOcpPayPossible = isOcpPayPossibleCheck.isOcpPayPossible(checkResponse)

                    Logger.info(PhonePeUserAccount::class.java.simpleName, "isOcpPayPossible = $isOcpPayPossible")

                    // Only a passing check marks ONE_CLICK_PAY entries available; otherwise
                    // availability stays as the server sent it, and SUCCESS is reported with
                    // appCommRequired true either way.
                    val updatedInstruments = if (isOcpPayPossible) {
                        pgInstruments.map { instrument ->
                            if (instrument.type == "ONE_CLICK_PAY") {
                                Logger.info(PhonePeUserAccount::class.java.simpleName, "update OCP instrument")
                                instrument.updateAvailability(true)
                            } else {
                                instrument
                            }
                        }
                    } else {
                        pgInstruments
                    }
                    sendInstrumentsReadyCallback(
                        resultCode = InstrumentsResultCode.SUCCESS, instruments = updatedInstruments, appCommRequired = true
                    )
                }
                // Follows the instruments callback on both paths, so both are posted to the UI
                // thread in this order and the merchant receives onInstrumentsReady before
                // hideLinkButton.
                sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_GRANTED)
                "SUCCESS"
            }

            ResponseType.INVALID -> {
                Logger.info(PhonePeUserAccount::class.java.simpleName, "unexpected type in response")
                // additionalInfo joins the response code and body, for example "200, {...}".
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${apiResponse.responseCode}, ${apiResponse.body}"
                )
                "FAILED"
            }
        }
    }

    private fun isInvalidConsentUrl(url: String): Boolean {
        if (url.isEmpty() || (!Analytics.isSimEnvironment(objectFactory) && !url.startsWith(INTENT_URL_SCHEME))) {
            return true
        } else if (Analytics.isSimEnvironment(objectFactory) && !url.startsWith(INTENT_URL_SCHEME_SIM)) return true
        return false
    }

    /**
     * A missing key counts as enabled; only an explicit false stored under SP_ENABLED_BOOL turns
     * the feature off.
     */
    private fun isFeatureEnabled() = objectFactory.get(ConfigProvider::class.java).sharedPreferences.get()
        .getBoolean(SP_ENABLED_BOOL, true)

    private fun sendInstrumentsReadyCallback(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequired: Boolean? = null
    ) {
        Logger.info(
            PhonePeUserAccount::class.java.simpleName,
            "sending instruments ready callback with code = $resultCode, instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo"
        )
        // Example: three instruments with two available give instrumentsSizeStr "3" and
        // enabledInstrumentsSizeStr "2"; null instruments give "0", "0" and ocpEnabledStr "false".
        val enabledInstruments = instruments?.count { it.isAvailable } ?: 0
        // the last one-click-pay instrument in the list decides the flag
        val ocpEnabled = instruments?.lastOrNull { it.type == "ONE_CLICK_PAY" }?.isAvailable ?: false

        val paramsMap: Map<String, String> = mapOf(
            "resultCodeStr" to resultCode.name,
            "instrumentsSizeStr" to (instruments?.size ?: 0).toString(),
            "enabledInstrumentsSizeStr" to enabledInstruments.toString(),
            "additionalInfo" to (additionalInfo ?: ""),
            "ocpEnabledStr" to ocpEnabled.toString(),
            "appCommRequiredForOCP" to (appCommRequired ?: false).toString()
        )

        // The analytics event is sent even when the activity is gone and the merchant callback is
        // dropped.
        sendMerchantCallbackEvent(MerchantCallback.ON_INSTRUMENTS_READY, paramsMap)
        activity.get()?.runOnUiThread { callback.onInstrumentsReady(resultCode, instruments, additionalInfo) }
    }

    private fun sendHideLinkButtonCallback(reason: LinkButtonHideReason) {
        Logger.info(PhonePeUserAccount::class.java.simpleName, "sending hide link button callback with hide reason = ${reason.name}")
        val paramsMap: Map<String, String> = mapOf("hideReason" to reason.name)

        sendMerchantCallbackEvent(MerchantCallback.HIDE_LINK_BUTTON, paramsMap)
        activity.get()?.runOnUiThread { callback.hideLinkButton(reason) }
    }

    private fun sendMerchantCallbackEvent(merchantCallbackName: MerchantCallback, params: Map<String, String>? = null) {
        // Keys from params are merged after the name, so a params key "merchantCallbackName" would
        // replace it.
        val eventParams = mutableMapOf<String, Any?>("merchantCallbackName" to merchantCallbackName.name)
        if (!params.isNullOrEmpty()) {
            eventParams.putAll(params)
        }
        sendEvent("SDK_MERCHANT_CALLBACK_SENT", eventParams)
    }

    private fun sendEvent(eventName: String, params: Map<String, Any?>? = null) {
        // Any exception from building or sending the event is logged and swallowed, so analytics
        // failures never reach the callers in this flow.
        try {
            val eventTracker = Analytics.getObjectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent(eventName)
            params?.forEach { (key, value) -> event.put(key, value) }
            eventTracker.send(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
    }

    /**
     * Link PhonePe account to the app. This will launch the PhonePe app
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe() {
        Logger.info(PhonePeUserAccount::class.java.simpleName, "link ppe account called with $intentUrl uri")
        PhonePeSdk.trackEvent(
            AnalyticsEvent.LINK_SAVED_INSTRUMENTS_STARTED, mapOf("intentUri" to intentUrl)
        )

        // Reads objectFactory, so getUserInstruments, or a restore that holds the factory, must
        // come first. An empty intentUrl, the state before any consent response, hides the button
        // with INVALID_CONSENT_URL.
        if (isInvalidConsentUrl(intentUrl)) {
            sendHideLinkButtonCallback(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }

        val intent = getPhonePeIntent(intentUrl)
        // Resolution is checked again at launch time; if no activity matches, the button is hidden
        // with PPE_APP_NOT_FOUND_TO_HANDLE_INTENT.
        val activityList = PhonePeAppUtils.queryActivities(objectFactory, intent)
        if (activityList.isNullOrEmpty()) {
            sendHideLinkButtonCallback(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }
        Logger.info(PhonePeUserAccount::class.java.simpleName, "all good in link method")

        // A launch still awaiting its result is reported through onInstrumentsReady as
        // DUPLICATE_INTENT_LAUNCH with the URL as additionalInfo, and is not launched twice.
        if (isIntentLaunched.get()) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, additionalInfo = intentUrl)
        } else {
            // Set before the launch, so the guard holds until onActivityResult clears it; the flag
            // is also saved across recreation.
            isIntentLaunched.set(true)
            Logger.info(PhonePeUserAccount::class.java.simpleName, "launching intent to take consent")
            sendEvent(
                "PHONEPE_APP_LAUNCHED",
                mapOf("intentUri" to intentUrl, "intentHost" to (intent.data?.host ?: ""),
                    "intentSchema" to (intent.data?.scheme ?: ""), "isResultLauncherNull" to (resultLauncher == null).toString())
            )
            resultLauncher?.launch(intent)
        }
    }

    /**
     * This method will be called to save the state of the user account.
     *
     *
     * The library saves the consent intent url, the token, whether the consent intent was launched
     * and its object factory in the bundle.
     *
     * @param outState The bundle in which the state should be saved.
     */
    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        // Each value is written under a companion key that onRestoreInstanceState reads back.
        outState.putString(PPE_INSTRUMENTS_INTENT_URL, intentUrl)
        outState.putString(PPE_INSTRUMENTS_TOKEN, token)
        outState.putBoolean(PPE_INSTRUMENTS_IS_INTENT_LAUNCHED, isIntentLaunched.get())
        // Checked because reading an unassigned lateinit field throws; before getUserInstruments
        // has run, nothing is stored under BUNDLE_KEY_OBJECT_FACTORY.
        if (::objectFactory.isInitialized) {
            outState.putParcelable(BUNDLE_KEY_OBJECT_FACTORY, objectFactory)
        }
    }

    /**
     * This method will be called to restore the state of the user account.
     *
     *
     * Please look at [PhonePeUserAccount.onSaveInstanceState] for
     * more details.
     *
     * @param savedInstanceState The bundle from which the state should be restored.
     */
    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        intentUrl = savedInstanceState.getString(PPE_INSTRUMENTS_INTENT_URL) ?: ""
        token = savedInstanceState.getString(PPE_INSTRUMENTS_TOKEN) ?: ""
        // A missing key restores as false; a restored true keeps linkPhonePe reporting duplicates
        // until onActivityResult clears it.
        isIntentLaunched.set(savedInstanceState.getBoolean(PPE_INSTRUMENTS_IS_INTENT_LAUNCHED))

        // the object factory is only saved once getUserInstruments has run
        savedInstanceState.getParcelable<ObjectFactory>(BUNDLE_KEY_OBJECT_FACTORY)?.let { objectFactory = it }
    }

    companion object {
        /**
         * Consent URLs must start with these prefixes, chosen by Analytics.isSimEnvironment; the
         * OLD_APP pre-check probes the same URLs.
         */
        private const val INTENT_URL_SCHEME = "ppe://linkinstruments"
        private const val INTENT_URL_SCHEME_SIM = "ppesim://linkinstruments"
        /**
         * Keys read from the ConfigProvider shared preferences: the API timeout in milliseconds
         * and the feature switch.
         */
        private const val SP_API_TIMEOUT_INT = "payment_options_api_timeout"
        private const val SP_ENABLED_BOOL = "payment_options_is_enabled"
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
         */
        private const val PPE_INSTRUMENTS_INTENT_URL = "com.valdano.intent.sdk.intentUrl"
        private const val PPE_INSTRUMENTS_TOKEN = "com.valdano.intent.sdk.token"
        private const val PPE_INSTRUMENTS_IS_INTENT_LAUNCHED = "com.valdano.intent.sdk.isIntentLaunched"
        private const val BUNDLE_KEY_OBJECT_FACTORY = "com.valdano.intent.sdk.objectFactory"
    }
}
