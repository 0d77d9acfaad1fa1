/*
 * Sets up the SDK's shared analytics state, launches payment flows from a merchant activity, and
 * passes their results back. init must run first: it builds the ObjectFactory that Analytics
 * holds. Both startTransaction overloads read that factory through Analytics.currentFactory(), add
 * the token, track an event, and pack the factory with a B2bPgRequest into a PgActivity intent.
 * The typed overload hands the intent's extras to a PgV2ViewModel and waits for
 * onCallbackCompleted, while the JSON overload starts PgActivity for a result. Results reach the
 * merchant through externalCallback, which each typed call overwrites.
 */
package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valdano.intent.sdk.BuildConfig

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode

import tracking.EventTracker
import tracking.SdkEvent
import tracking.InstrumentEvent
import tracking.TargetAppResolver

import events.Analytics
import events.flushLocalEvents
import events.ObjectFactory
import events.syncEvents

import logging.Logger

import transaction.PgEventRequest
import transaction.PgSimpleEventRequest
import transaction.TransactionEvents

import logging.DefaultLogSink
import logging.ToggleableLogSink

import retry.RetryPolicy
import flow.FlowTypes

import pg.activity.PgActivity

import request.B2bPgRequest

import viewmodel.PgV2ViewModel

import result.ApiEvent
import result.ApiResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * A singleton that is also the B2BCallback given to each PgV2ViewModel, so API events from any
 * typed transaction come back to onCallbackCompleted here and share the two fields below.
 */
object PhonePeKt : B2BCallback {

    /**
     * View model of the latest typed transaction; each call replaces it, and NoResponse events are
     * forwarded to it.
     */
    @JvmField
    var activeResultHandler: PgV2ViewModel? = null
    /**
     * Merchant callback from the latest typed startTransaction; the JSON overload leaves it
     * untouched, and while it is null every result is dropped silently.
     */
    @JvmField
    var externalCallback: B2BPGExternalCallback? = null

    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        merchantId: String,
        flowId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false,
        appId: String? = null
    ): Boolean {
        // Only PhonePeInitException is caught; any other exception raised during setup propagates
        // to the caller instead of producing false.
        return try {
            // release builds honour the merchant's logging flag
            Logger.sink = if (BuildConfig.BUILD_TYPE == "release") ToggleableLogSink(enableLogging) else DefaultLogSink
            Logger.log("InitHandler", "initializing SDK with mid = $merchantId, env = $phonePeEnvironment")

            val dataFactory = ObjectFactory(context)

            Analytics.apply {
                objectFactory = dataFactory
                // clear() must come before the puts; if the order were reversed, the merchant id,
                // environment and app id just written would be wiped.
                dataFactory.clear()
                setFlowId(dataFactory, flowId)
                dataFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
                dataFactory.put("merchantSdkEnv", phonePeEnvironment)
                // appId may be null and is stored as null; the INIT event below then reports it as
                // an empty string.
                dataFactory.put("com.valdano.android.sdk.AppId", appId)
            }
            Logger.log("InitHandler", "SDK initialized, flow id = ${dataFactory.get<String>("flowId") ?: ""}")

            // Each field falls back when its key can't be read back: the ids become "" and
            // sdkEnvKey becomes RELEASE's toString().
            EventTracker.trackEvent(
                SdkEvent.INIT, mapOf(
                    "manifestMerchantId" to (dataFactory.get<String>("com.valdano.android.sdk.MerchantId") ?: ""),
                    "manifestAppId" to (dataFactory.get<String>("com.valdano.android.sdk.AppId") ?: ""),
                    "sdkEnvKey" to (dataFactory.get<PhonePeEnvironment>("merchantSdkEnv")?.name
                        ?: PhonePeEnvironment.RELEASE.toString())
                )
            )

            // Runs in the background and init does not wait for it, so the flush may still be
            // running when a transaction starts.
            CoroutineScope(Dispatchers.IO).launch {
                flushLocalEvents()
            }

            Analytics.start(dataFactory, FlowTypes.Primary.V2, retryPolicy = RetryPolicy.DEFAULT)

            // Events are synced here only when an app id was given; with a null or empty appId the
            // first sync happens in startTransaction, which always syncs.
            if( appId.isNullOrEmpty()){
                Logger.log("InitHandler", "not syncing events in init")
            } else{
                CoroutineScope(Dispatchers.IO).launch {
                    syncEvents()
                }
            }
            true
        } catch (ex: PhonePeInitException) {
            Logger.logError("InitHandler", "unable to init sdk : ${ex.message}")
            false
        }
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    @JvmStatic
    fun startTransaction(
        activity: Activity,
        request: TransactionRequest,
        requestCode: Int,
        callback: B2BPGExternalCallback? = null
    ) {
        // Assigned first and unconditionally, so passing no callback clears the one from an
        // earlier transaction.
        externalCallback = callback
        Logger.log(
            "PhonePeKt",
            "starting transaction with request = $request"
        )
        val dataFactory = Analytics.currentFactory()

        // The token is written into the factory before the factory is tracked and put into the
        // intent below.
        Analytics.currentFactory().put("KEY_PRIMER_TOKEN", request.token)

        CoroutineScope(Dispatchers.IO).launch {
            syncEvents()
        }

        request.run {
            // The target app depends on the mode: a UPI intent uses its own targetApp, a PPE
            // intent resolves one from the factory, and any other mode (such as the pay page from
            // startCheckoutPage) gives null. The instrument event is chosen the same way.
            TransactionEvents.Tracker.track(
                event = PgEventRequest(),
                objectFactory = dataFactory,
                orderId = orderId,
                targetApp = when (val mode = request.paymentMode) {
                    is UpiIntentPaymentMode -> mode.targetApp
                    is PpeIntentPaymentMode -> TargetAppResolver.resolve(dataFactory)
                    else -> null
                },
                paymentMode.type.name,
                requestString = request.toString(),
                sdkEvent = SdkEvent.PG_PAY_V2,
                instrumentEvent = when (val mode = request.paymentMode) {
                    is UpiIntentPaymentMode -> InstrumentEvent.UPI_DIRECT
                    is PpeIntentPaymentMode -> mode.selectedInstrumentForEvents
                    else -> null
                }
            )
        }

        Logger.log("B2bPgV2Impl", "preparing intent")
        val intent = with(request) {
            val pgRequest = B2bPgRequest(
                token = token,
                paymentModeJsonString = paymentMode.jsonRepresentation.toString(),
                paymentModeType = paymentMode.type.name,
                headers = headers
            )

            // Same choice as in the tracking call, so TargetAppResolver.resolve runs a second time
            // for PPE mode.
            val targetAppPackageName = when (val mode = request.paymentMode) {
                is UpiIntentPaymentMode -> mode.targetApp
                is PpeIntentPaymentMode -> TargetAppResolver.resolve(dataFactory)
                else -> null
            }

            // The package to open is stored even when null; the bundle is never launched here,
            // only read through intent.extras.
            val bundle = Bundle().apply {
                putParcelable("data_factory", dataFactory)
                putParcelable("request", pgRequest)
                putString("openIntentWithApp", targetAppPackageName)
                putString("KEY_B2B_PG_FLOW", "V2")
            }
            Intent(activity, PgActivity::class.java).apply {
                putExtras(bundle)
                // With CLEAR_TOP plus SINGLE_TOP, an existing PgActivity in the task is brought to
                // the front and given the new intent, rather than a second copy being stacked.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }

        // In this overload requestCode is only logged; no activity is started for a result.
        Logger.log("PhonePeKt", "starting activity with $requestCode request code")

        // The previous handler is replaced with no teardown. startApiCall begins the request, and
        // because this object is the callback, its outcome comes back through onCallbackCompleted.
        activeResultHandler = PgV2ViewModel(dataFactory, intent.extras, this)
        activeResultHandler?.startApiCall()
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    @JvmStatic
    fun startTransaction(
        activity: Activity,
        request : com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest,
        requestCode: Int
    ) {
        // This overload has no merchant callback; the outcome comes back to the calling activity
        // through onActivityResult with requestCode.
        Logger.log("PhonePeKt", "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}")
        val dataFactory = Analytics.currentFactory()

        Analytics.currentFactory().put("KEY_PRIMER_TOKEN", request.token)

        CoroutineScope(Dispatchers.IO).launch {
            syncEvents()
        }

        request.run {
            // The payment mode type is taken from requestJSON, e.g.
            // {"paymentMode":{"type":"UPI_INTENT"}} gives "UPI_INTENT". If paymentMode is missing,
            // optJSONObject returns null and the next call throws, so the type falls back to "".
            // Invalid JSON also gives "".
            TransactionEvents.Tracker.track(
                event = PgSimpleEventRequest(),
                objectFactory = dataFactory,
                orderId = orderId,
                targetApp = targetAppPackageName,
                paymentModeType = try {
                    /**
                     * JSONObject(requestJSON) throws JSONException for unexpected payloads
                     */
                    JSONObject(requestJSON)
                        .optJSONObject("paymentMode")
                        .optString("type", "")
                } catch (ex: Exception) {
                    // Catching Exception covers both JSONException and the null paymentMode case.
                    Logger.logError("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${ex.message}")
                    ""
                }.also {
                    Logger.log("B2bPgV2SimpleImpl", "extracted paymentModeType = $it")
                },
                requestString = request.toString(),
                SdkEvent.PG_PAY_V2_SIMPLE,
                instrumentEvent = null
            )
        }

        Logger.log("B2bPgV2SimpleImpl", "preparing intent")
        val intent = with(request) {
            // optString turns the nested paymentMode object into its JSON text, so the example
            // above gives {"type":"UPI_INTENT"}. requestJSON is parsed again for each field.
            val pgRequest = B2bPgRequest(
                    token = token,
                    paymentModeJsonString = try {
                        /**
                         * JSONObject(requestJSON) throws JSONException for unexpected payloads
                         */
                        JSONObject(requestJSON)
                            .optString("paymentMode", "")
                    } catch (ex: Exception) {
                        Logger.logError("B2bPgV2SimpleImpl", "error while extracting payment mode from json req : ${ex.message}")
                        ""
                    },
                paymentModeType = try {
                    /**
                     * JSONObject(requestJSON) throws JSONException for unexpected payloads
                     */
                    JSONObject(requestJSON)
                        .optJSONObject("paymentMode")
                        .optString("type", "")
                } catch (ex: Exception) {
                    Logger.logError("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${ex.message}")
                    ""
                }.also {
                        Logger.log(
                            "B2bPgV2SimpleImpl", "extracted paymentModeType = $it"
                        )
                    },
                headers = headers
            )
            // Same bundle keys as the typed overload, but the target package comes straight from
            // the request with no resolving.
            Bundle().apply {
                putParcelable("data_factory", dataFactory)
                putParcelable("request", pgRequest)
                putString("openIntentWithApp", targetAppPackageName)
                putString("KEY_B2B_PG_FLOW", "V2")
            }.let { bundle ->
                Intent(activity, PgActivity::class.java).apply {
                    putExtras(bundle)
                    flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            }
        }

        Logger.log("PhonePeKt", "starting activity with $requestCode request code")
        // PgActivity is started directly, with no view model; a negative requestCode would make
        // this act like startActivity and deliver no result.
        activity.startActivityForResult(intent, requestCode)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(
        activity: Activity,
        token: String,
        orderId: String,
        requestCode: Int
    ) {
        // Wraps the inputs in a typed request with PayPagePaymentMode. Because no callback is
        // passed, externalCallback is reset to null, and the target app and instrument event are
        // null.
        return startTransaction(
            activity = activity,
            request = TransactionRequest(
                orderId = orderId,
                token = token,
                paymentMode = PayPagePaymentMode
            ),
            requestCode
        )
    }

    /**
     * API responses are mapped to the external callback. A deep link or a pay page url is reported as success,
     * NoResponse is handed to the active handler, and the two error kinds go to onError.
     */
    override fun onCallbackCompleted(apiEvent: ApiEvent) {
        when (apiEvent) {
            is ApiEvent.ApiResponseEvent -> {
                val response = apiEvent.response
                // Only the two error responses reach this destructuring; the other branches return
                // early, so errorCode and msg are defined only for errors.
                val (errorCode, msg) = when (response) {
                    is ApiResponse.ApiErrorResponse -> "ERROR_B2B_API_RETURNED_ERROR" to response.errorMessage
                    is ApiResponse.ParseErrorResponse -> "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE" to response.rawResponse
                    is ApiResponse.DeepLinkResponse -> {
                        Logger.log("PhonePeKt", "INTENTURL = ${response.deepLink}")
                        // data holds the target package name; both this line and the next return
                        // skip onError.
                        externalCallback?.onSuccess(
                            SuccessResponse(
                                intentUrl = response.deepLink,
                                data = response.targetPackageName
                            )
                        ) ?: return
                        return
                    }
                    ApiResponse.NoResponse -> {
                        // NoResponse is never reported to the merchant callback here; the active
                        // handler handles it.
                        activeResultHandler?.handleCollect()
                        return
                    }
                    is ApiResponse.WebViewResponse -> {
                        // A pay page URL is reported as intentUrl with null data.
                        externalCallback?.onSuccess(SuccessResponse(intentUrl = response.url, data = null))
                        return
                    }
                }

                // For a parse error, the message is the raw response text.
                externalCallback?.onError(ErrorResponse(errorCode = errorCode, errorMessage = msg))
            }

            is ApiEvent.ResultEvent -> {
                val cancelled = apiEvent.isCancelled
                val txnResult = apiEvent.result

                Logger.log(
                    "PhonePeKt",
                    "exiting, was cancelled = $cancelled, key_txn_result = $txnResult"
                )
                // Only a cancelled result with a callback produces a call, e.g. isCancelled false
                // or null is just logged; onSuccess is never invoked from this branch.
                when {
                    cancelled == true && externalCallback != null ->
                        externalCallback?.onError(
                            ErrorResponse(
                                errorCode = "RESULT_CANCELED",
                                errorMessage = txnResult
                            )
                        )
                }
            }
        }
    }
}
