/*
 * Exposes methods to WebView JavaScript that list installed UPI apps, launch an intent URL, check
 * one-click pay and forward transaction results, each replying through the BridgeCallback under
 * the caller's callback name and context. init must run first: it stores the ObjectFactory and
 * fetches the callback from the provider. While the callback is missing, replies are skipped, and
 * while the factory is missing, the UPI app listing fails. A reply carries either a Base64 error
 * object from ErrorResponses or a Base64 payload, never both. Analytics events are sent in their
 * own try blocks, so a tracking failure is only logged and never changes the reply.
 */
package bridge

import android.util.Base64
import android.webkit.JavascriptInterface
import bridge.ErrorResponses.buildErrorResponse
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import callbacks.BridgeCallback
import errors.ErrorCode.GENERIC_EXCEPTION
import events.Analytics
import events.EventTracker
import events.ObjectFactory
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import tracking.Tracker
import java.nio.charset.StandardCharsets

class NativeSdkBridge : ObjectFactoryInitializationStrategy {
    /**
     * Null until init supplies it; every reply goes through a safe call, so without it no reply is
     * sent.
     */
    @JvmField
    var callback: BridgeCallback? = null

    /**
     * Used only by getAllUPIApps, which fails with an error reply while this is null.
     */
    @JvmField
    var objectFactory: ObjectFactory? = null

    @JavascriptInterface
    fun getAllUPIApps(context: String?, callbackName: String?) {
        Logger.info(TAG, "get upi apps bridge called")
        try {
            val properties = mapOf(
                "context" to context.orEmpty(),
                "callback" to callbackName.orEmpty()
            )
            // The start event is sent before any work, so it is recorded even when the listing
            // later fails; its own catch keeps a tracking error out of the outer error path.
            try {
                val eventTracker = Analytics.getObjectFactory().get(EventTracker::class.java)
                eventTracker.sendEvent(
                    eventTracker.createEvent("BRIDGE_GET_UPI_APPS_STARTED")
                        .apply {
                            properties.forEach { (key, value) ->
                                addProperty(key, value)
                            }
                        }
                )
            } catch (ex: Exception) {
                Logger.warn(EVENT_DEBUG_TAG, ERROR_IN_SEND_EVENT_LOG, ex)
            }

            val jsonArray = JSONArray()

            val factory = objectFactory ?: throw Exception("objectFactory is null!")

            // Each app becomes one object, for example
            // {"packageName":"a.b","appName":"B","appVersion":"3"}, with the version turned into a
            // string; no apps gives an empty array.
            Analytics.getInstalledUpiApps(factory).forEach { upiApp ->
                JSONObject().apply {
                    put("packageName", upiApp.packageName)
                    put("appName", upiApp.applicationName)
                    put("appVersion", upiApp.version.toString())
                }.also { jsonObject ->
                    jsonArray.put(jsonObject)
                }
            }

            val encodedResponse = Base64.encodeToString(
                jsonArray.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP
            )

            // Success reply: the error slot is null and the payload goes in the last argument.
            callback?.sendResponse(callbackName, null, null, context, encodedResponse)


            try {
                val eventTracker = Analytics.getObjectFactory().get(EventTracker::class.java)
                eventTracker.sendEvent(
                    eventTracker.createEvent("BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED")
                        .apply {
                            mapOf(
                                "result" to "SUCCESS",
                                "response" to encodedResponse.orEmpty()
                            ).forEach { (key, value) ->
                                addProperty(key, value)
                            }
                        }
                )
            } catch (ex: Exception) {
                Logger.warn(EVENT_DEBUG_TAG, ERROR_IN_SEND_EVENT_LOG, ex)
            }
        } catch (e: Exception) {
            // Any failure above, including a missing objectFactory, lands here: a failure event is
            // tried first, then the error is logged and sent back as a GENERIC_EXCEPTION reply.
            try {
                val eventTracker = Analytics.getObjectFactory().get(EventTracker::class.java)
                eventTracker.sendEvent(
                    eventTracker.createEvent("BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED")
                        .apply {
                            mapOf(
                                "result" to "FAILED",
                                "response" to e.localizedMessage.orEmpty()
                            ).forEach { (key, value) ->
                                addProperty(key, value)
                            }
                        }
                )
            } catch (ex: Exception) {
                Logger.warn(EVENT_DEBUG_TAG, ERROR_IN_SEND_EVENT_LOG, ex)
            }

            Logger.error(
                TAG,
                "error in get all upi apps : ${e.localizedMessage}",
                e
            )
            callback?.sendResponse(
                callbackName,
                buildErrorResponse(GENERIC_EXCEPTION, e.message), null, context, null
            )
        }
    }

    @JavascriptInterface
    fun invokeAppIntent(context: String?, data: String?, callbackName: String?) {
        Logger.info(TAG, "invoke app intent bridge called")
        try {
            val jsonObject = JSONObject(data)
            // getString throws when intentUrl is absent, which sends the call to the catch and an
            // error reply.
            val intentUrl = jsonObject.getString("intentUrl")
            // optString gives an empty string for a missing key and the text null for a JSON null,
            // so both of these, and blank values, become null, meaning no target package.
            val targetPckgName =
                jsonObject.optString("targetPackageName").let { res ->
                    if (res.isBlank() || res == "null") null else res
                }

            // Tracked before the callback runs, so the invoke is recorded even if the callback
            // then throws.
            Tracker.trackIntentInvoked(data, context, callbackName)

            callback?.invokeIntent(context, intentUrl, targetPckgName, callbackName)
        } catch (e: Exception) {
            Tracker.trackIntentResult("FAILED", e.localizedMessage)
            callback?.sendResponse(
                callbackName,
                buildErrorResponse(GENERIC_EXCEPTION, e.message), null, context, null
            )
            Logger.error(TAG, "error in invokeAppIntent: ${e.localizedMessage}", e)
        }
    }

    @JavascriptInterface
    fun isOneClickPayPossible(context: String?, data: String?, callbackName: String?) {
        val bridgeFunctionName = "isOneClickPayPossible"
        try {
            Logger.info(TAG, "$bridgeFunctionName called")
            val jsonObject = JSONObject(data)
            val subEntityId = jsonObject.optString("subEntityId")
            // A missing or non-numeric amount falls back to Long.MAX_VALUE.
            val amountToCheck = jsonObject.optLong("amountToCheck", Long.MAX_VALUE)
            callback?.checkOneClickPay(context, subEntityId, amountToCheck, callbackName)
            // Reached only after the callback returns normally.
            Tracker.trackOneClickPayChecked()
        } catch (e: Exception) {
            try {
                val eventTracker = Analytics.getObjectFactory().get(EventTracker::class.java)
                eventTracker.sendEvent(
                    eventTracker.createEvent("BRIDGE_CALLBACK_SENT")
                        .apply {
                            mapOf(
                                "status" to "FAILED",
                                "bridgeName" to bridgeFunctionName,
                                "result" to e.localizedMessage.orEmpty()
                            ).forEach { (key, value) ->
                                addProperty(key, value)
                            }
                        }
                )
            } catch (ex: Exception) {
                Logger.warn(EVENT_DEBUG_TAG, ERROR_IN_SEND_EVENT_LOG, ex)
            }

            callback?.sendResponse(
                callbackName,
                buildErrorResponse(GENERIC_EXCEPTION, e.localizedMessage), null, context, null
            )
            Logger.error(TAG, "error in $bridgeFunctionName: ${e.localizedMessage}", e)
        }
    }

    @JavascriptInterface
    fun onTransactionComplete(paymentResponse: String?) {
        Logger.debug(TAG, String.format("onTransactionComplete: paymentResponse = {%s}", paymentResponse))
        callback?.onTransactionComplete(paymentResponse)
    }

    override fun isCachingAllowed(): Boolean {
        return false
    }

    /**
     * The provider is asked for the key bridgeCallback with a null argument and the result is
     * cast; a null provider leaves callback null, and a result that is not a BridgeCallback throws
     * ClassCastException.
     */
    override fun init(
        objectFactory: ObjectFactory,
        factory: ObjectFactory.Provider?
    ) {
        this.callback = factory?.provide(
            "bridgeCallback",
            null
        ) as BridgeCallback?
        this.objectFactory = objectFactory
    }

    /**
     * Log tags and message shared by all bridge methods; EventDebug marks failures while sending
     * analytics events.
     */
    private companion object {
        const val TAG = "NativeSDK"
        const val EVENT_DEBUG_TAG = "EventDebug"
        const val ERROR_IN_SEND_EVENT_LOG = "error in send event"
    }
}
