/*
 * Runs one payment flow: it reads a flow name from the launching intent, picks one of two payment
 * view models, and then either replays a saved PG response or starts the API call. Everything the
 * view model produces arrives through resultLiveData, and handleApiResult turns it into one of
 * five outcomes: an error finish, a deep-link launch of a UPI app, the collect path, a web view
 * fragment, or a final transaction result. UPI app results and web view results are converted into
 * ResultEvent, handed to the view model callback and posted back to resultLiveData, so they end in
 * the branch that sets the activity result and finishes. deepLinkLaunched and resultToken survive
 * recreation through the saved state, so a recreated activity neither relaunches the app nor
 * repeats the API call. Analytics events are sent along the way, and their failures never
 * interrupt the flow.
 */
package pg.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import base.PgBaseActivity
import webview.WebViewFragment
import util.PgFlowMapper
import util.UrlValidator
import events.Analytics
import events.EventTracker
import events.ObjectFactory
import logging.Logger
import model.JsonBody
import model.StatusMap
import model.UpiResponse
import request.PgFlowParser
import result.ApiEvent
import result.ApiResponse
import viewmodel.BasePaymentViewModel
import viewmodel.B2bPaymentViewModel
import viewmodel.PgV2ViewModel

class PgActivity : PgBaseActivity() {

    /**
     * Set once in onCreate from the flow extra; the isInitialized check keeps any value that is
     * already present, and every handler below reads the model from here.
     */
    private lateinit var b2BPgBaseViewModel: BasePaymentViewModel

    /**
     * Becomes true only after the deep link intent is handed to resultLauncher. It is saved and
     * restored so that a replayed DeepLinkResponse after recreation returns early instead of
     * launching the UPI app a second time.
     */
    private var deepLinkLaunched: Boolean = false

    /**
     * Registered as a property initializer so that registration happens before the activity is
     * started, as the Activity Result API requires. Every result from the launched app, OK or
     * cancelled, goes to handleUpiResult.
     */
    val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        handleUpiResult(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing flow extra finishes with ERROR_SDK_INTERNAL_ERROR_NO_PG_VM and returns before
        // anything touches the view model.
        val flow = intent?.getStringExtra("KEY_B2B_PG_FLOW")
        if (flow != null) {
            Logger.info(TAG, "init pg vm of flow $flow")
            val pgFlow = PgFlowParser.parse(flow)
            val extras = intent.extras
            if (!this::b2BPgBaseViewModel.isInitialized) {
                // Ordinal 0 selects B2bPaymentViewModel and 1 selects PgV2ViewModel, each built by
                // its own factory from the object factory and the intent extras; any other value
                // throws.
                b2BPgBaseViewModel = when (PgFlowMapper.ordinal(pgFlow)) {
                    0 -> {
                        val vmFactory = B2bPaymentViewModel.B2bViewModelFactory(objectFactory(), extras)
                        ViewModelProvider(this, vmFactory)[B2bPaymentViewModel::class.java]
                    }

                    1 -> {
                        val factory = PgV2ViewModel.V2Factory(objectFactory(), extras)
                        ViewModelProvider(this, factory)[PgV2ViewModel::class.java]
                    }

                    else -> throw NoWhenBranchMatchedException()
                }
            }
        } else {
            Logger.error(TAG, "KEY_B2B_PG_FLOW key not found in intent extras")
            finishWithError("ERROR_SDK_INTERNAL_ERROR_NO_PG_VM", null)
            return
        }
        // The intent value is the default, and a saved state overrides it; getString with a
        // default keeps the intent value when no saved response exists.
        var pgResponse = intent.getStringExtra("B2B_PG_Response")
        if (savedInstanceState != null) {
            deepLinkLaunched = savedInstanceState.getBoolean("deeplink_launched", false)
            pgResponse = savedInstanceState.getString("B2B_PG_Response", pgResponse)
        }
        val viewModel = b2BPgBaseViewModel
        // Shows the progress bar through the loading observer registered below; postValue delivers
        // the value later on the main thread.
        viewModel.loadingLiveData.postValue(true)
        // Stored on the view model so that onSaveInstanceState can persist it.
        viewModel.resultToken = pgResponse
        // A saved PG response is reused instead of calling the API again
        if (!pgResponse.isNullOrBlank()) {
            Logger.info("PgBaseVm", "PAY API response detected, not making API call")
            viewModel.handlePgResponse(pgResponse)
        } else {
            Logger.info("PgBaseVm", "starting PG API call")
            viewModel.startApiCall()
        }
        // Both observers use this activity as lifecycle owner, so results are handled only while
        // the activity is active.
        b2BPgBaseViewModel.resultLiveData.observe(this) { handleApiResult(this, it) }
        b2BPgBaseViewModel.loadingLiveData.observe(this) { setProgressVisible(it) }
    }


    private fun setProgressVisible(isVisible: Boolean?) {
        // A null value leaves the progress bar's visibility unchanged.
        isVisible ?: return
        findViewById<View>(R.id.progressBar).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("deeplink_launched", deepLinkLaunched)
        // Only a non-blank token is saved. A blank or null token therefore leads to startApiCall
        // again after recreation.
        val resultToken = b2BPgBaseViewModel.resultToken
        if (resultToken?.isNotBlank() == true) {
            outState.putString("B2B_PG_Response", resultToken)
        }
    }

    override fun onWebViewResult(data: String?) {
        val viewModel = b2BPgBaseViewModel
        val factory = viewModel.objectFactory
        // When data is null or unparseable, fromJson is null, statusCode becomes null, and the raw
        // data passes through as a normal result.
        val fromJson =
            JsonBody.fromJsonString(data, factory, StatusMap::class.java)
        val userCancel = "USER_CANCEL"
        val statusCode = fromJson?.get<String>("statusCode")
        // Only a statusCode of exactly USER_CANCEL counts as a cancel.
        val apiEvent = if (statusCode == userCancel) {
            ApiEvent.ResultEvent(
                factory.buildStatusBody(userCancel)?.toJsonString(),
                isCancelled = true,
                manuallyTriggered = null
            )
        } else {
            ApiEvent.ResultEvent(data, isCancelled = false, manuallyTriggered = null)
        }
        // The callback is notified first. The posted event then reaches the observer in onCreate
        // and ends in the ResultEvent branch of handleApiResult, which finishes the activity.
        viewModel.callback?.onCallbackCompleted(apiEvent)
        viewModel.resultLiveData.postValue(apiEvent)
        sendEvent(
            "B2B_PG_WEB_VIEW_RESULT",
            mapOf(
                "webViewResult" to data
            )
        )
    }

    /**
     * The error code always goes in key_error_code, and key_error_result is added only for a
     * non-null result. The outcome is always RESULT_CANCELED.
     */
    fun finishWithError(errorCode: String, result: String?) {
        val intent = Intent().putExtra("key_error_code", errorCode)
        result?.let { intent.putExtra("key_error_result", it) }
        finishWithResult(Activity.RESULT_CANCELED, intent)
    }

    fun finishWithResult(resultCode: Int, intent: Intent) {
        // The analytics event is sent before setResult and finish. It records the Bundle's string
        // form of the extras, or an empty string when there are none.
        sendEvent(
            "B2B_PG_MERCHANT_RESULT_SENT",
            mapOf(
                "resultCode" to resultCode.toString(),
                "intentExtras" to (intent.extras?.toString() ?: "")
            )
        )
        setResult(resultCode, intent)
        finish()
    }

    companion object {

        private const val TAG = "PgActivity"

        // Sends an analytics event; failures are only logged
        private fun sendEvent(eventName: String, params: Map<String, Any?>) {
            try {
                val tracker = Analytics.currentFactory().get(EventTracker::class.java)
                val event = tracker.newEvent(eventName)
                for ((key, value) in params) {
                    event.put(key, value)
                }
                tracker.track(event)
            } catch (e: Exception) {
                Logger.logException("EventDebug", "error in send event", e)
            }
        }

        private fun handleUpiResult(activity: PgActivity, activityResult: ActivityResult) {
            val viewModel = activity.b2BPgBaseViewModel
            val resultData = activityResult.data
            // Any result code other than RESULT_CANCELED counts as not cancelled.
            val cancelled = activityResult.resultCode == Activity.RESULT_CANCELED
            val upiResponse = UpiResponse.fromIntent(resultData) // Parse UPI result
            // The parsed UPI response is used when present. Without one, a cancel becomes a FAILED
            // status body, and a non-cancel gives null. For example, a user backing out of the UPI
            // app with no data yields the FAILED body with cancelled true.
            val responseToPass = upiResponse?.toString() ?: if (cancelled) {
                // Send FAILED only if user cancelled indented flow otherwise treat it as in-complete
                viewModel.objectFactory.buildStatusBody("FAILED")?.toJsonString()
            } else {
                upiResponse?.toString()
            }
            sendEvent(
                "B2B_PG_UPI_APP_RETURNED_RESULT",
                mapOf(
                    "response" to responseToPass,
                    "isUserCancelled" to cancelled,
                    "targetPackageName" to viewModel.targetPackageName
                )
            )
            val event = ApiEvent.ResultEvent(responseToPass, cancelled, null)
            viewModel.callback?.onCallbackCompleted(event)
            // Set synchronously, unlike the postValue calls elsewhere, so the observer sees the
            // event right away if it is active.
            viewModel.resultLiveData.value = event
        }


        private fun handleApiResult(activity: PgActivity, apiEvent: ApiEvent) {
            when (apiEvent) {
                is ApiEvent.ApiResponseEvent -> {
                    val response = apiEvent.response
                    Logger.info(TAG, "handling api response: $response")
                    when (response) {
                        is ApiResponse.ApiErrorResponse -> {
                            activity.finishWithError("ERROR_B2B_API_RETURNED_ERROR", response.errorMessage)
                        }

                        is ApiResponse.DeepLinkResponse -> {
                            val deepLink = Uri.parse(response.deepLink)
                            val targetPackageName = response.targetPackageName
                            // A blank package name reports TARGET_APP_PACKAGE_NAME_NULL and
                            // requests a finish. Because finish() makes isFinishing true, the
                            // check below then stops the launch.
                            if (targetPackageName.isNullOrBlank()) {
                                BasePaymentViewModel.sendOpenAppFailedEvent(
                                    deepLink?.toString(),
                                    targetPackageName,
                                    "TARGET_APP_PACKAGE_NAME_NULL"
                                )
                                Logger.info(TAG, "Target app package name is null")
                                activity.finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", null)
                            } else if (activity.deepLinkLaunched) {
                                Logger.info(TAG, "app intent was already launched")
                                return
                            }
                            val intent =
                                Intent(Intent.ACTION_VIEW, deepLink).setPackage(targetPackageName)
                            // Launching from an activity that is finishing is skipped; this also
                            // catches the error finish from the blank-package case above.
                            if (activity.isFinishing) {
                                Logger.info(TAG, "activity is finishing, cannot launch intent")
                                return
                            }
                            // A null result means no activity in the target package handles the
                            // deep link. The failure is reported and the activity finishes with an
                            // error.
                            if (intent.resolveActivity(activity.packageManager) == null) {
                                Logger.info(TAG, "$targetPackageName cannot resolve intent")
                                BasePaymentViewModel.sendOpenAppFailedEvent(
                                    deepLink?.toString(),
                                    targetPackageName,
                                    "INTENT_RESOLVE_ACTIVITY_NULL"
                                )
                                activity.finishWithError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", null)
                                return
                            } else {
                                sendEvent(
                                    "B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS",
                                    mapOf(
                                        "intentUri" to deepLink?.toString(),
                                        "targetPackageName" to targetPackageName,
                                        "merchantAppId" to (ObjectFactory.context?.packageName.orEmpty()),
                                    )
                                )
                                Logger.info(TAG, "starting app $targetPackageName")
                                activity.resultLauncher.launch(intent)
                                // The flag is set only after a successful launch call, so the
                                // failure paths above leave it false.
                                activity.deepLinkLaunched = true
                            }
                        }

                        is ApiResponse.ParseErrorResponse -> {
                            activity.finishWithError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", response.rawResponse)
                        }

                        ApiResponse.NoResponse -> {
                            // With no response, the view model goes on to the collect path.
                            activity.b2BPgBaseViewModel.handleCollect()
                        }

                        is ApiResponse.WebViewResponse -> {
                            val webViewUrl = response.url
                            val payPageContext = response.payPageContext
                            sendEvent(
                                "B2B_PG_WEBVIEW_OPENING_STARTED",
                                mapOf(
                                    "url" to webViewUrl,
                                    "merchantAppId" to (ObjectFactory.context?.packageName.orEmpty()),
                                )
                            )
                            // The URL must be non-blank and pass UrlValidator. Otherwise the
                            // activity finishes with the URL as the error result.
                            if (webViewUrl.isNotBlank() && UrlValidator.isValidUrl(webViewUrl)) {
                                Logger.info(TAG, "opening in wv")
                                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                // payPageContext is stored in the object factory before that
                                // factory is passed to the fragment as a Parcelable, so the
                                // fragment receives it along with the URL.
                                activity.objectFactory().put("payPageContext", payPageContext)
                                val fragmentTransaction =
                                    activity.supportFragmentManager.beginTransaction()
                                val containerId =
                                    activity.findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id
                                // The web view fragment replaces whatever is in the core
                                // container; commit is applied asynchronously.
                                fragmentTransaction.replace(
                                    containerId,
                                    WebViewFragment().apply {
                                        arguments = Bundle().apply {
                                            putString("URL", webViewUrl)
                                            putParcelable("data_factory", activity.objectFactory())
                                        }
                                    }
                                ).commit()
                            } else {
                                activity.finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", webViewUrl)
                            }
                        }
                    }
                }

                is ApiEvent.ResultEvent -> {
                    val data = apiEvent.result
                    val cancelled = apiEvent.isCancelled
                    val manuallyTriggered = apiEvent.manuallyTriggered
                    // The result string always goes in key_txn_result, and any manuallyTriggered
                    // extras are merged into the same intent.
                    val intent = Intent().putExtra("key_txn_result", data)
                    if (manuallyTriggered != null) {
                        intent.putExtras(manuallyTriggered)
                    }
                    Logger.info(
                        TAG,
                        "exiting, was cancelled = $cancelled, key_txn_result = $data"
                    )
                    // Only an explicit true counts as a cancel and gives RESULT_CANCELED; false or
                    // null finish with RESULT_OK.
                    if (cancelled == true) {
                        activity.finishWithResult(Activity.RESULT_CANCELED, intent)
                    } else {
                        activity.finishWithResult(Activity.RESULT_OK, intent)
                    }
                }
            }
        }
    }
}
