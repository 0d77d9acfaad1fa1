package events

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.PhonePeAppUtils
import flow.FlowTypes
import kotlinx.coroutines.CompletableDeferred
import logging.Logger
import requests.ApiRequests
import retry.RetryPolicy

/** A UPI app on the device. */
data class UpiApp(val packageName: String, val applicationName: String, val version: Long)

/** Holds the factory that PhonePeKt.init seeded, and what the SDK asks of the device. */
object Analytics {
    private var factory: ObjectFactory? = null
    /**
     * Completed by the first start only; later completes are ignored, so once released awaitReady
     * never suspends again while later starts still change the flow and policy.
     */
    private val ready = CompletableDeferred<Unit>()

    var retryPolicy = RetryPolicy.DEFAULT
        private set

    var objectFactory: ObjectFactory
        @JvmName("objectFactory") get() = currentFactory()
        set(value) {
            factory = value
        }

    fun getObjectFactory() = currentFactory()

    fun currentFactory(): ObjectFactory = factory ?: throw PhonePeInitException("PhonePeKt.init was not called")

    /** Suspends until start has run. */
    suspend fun awaitReady() = ready.await()

    fun setFlowId(factory: ObjectFactory, flowId: String) = factory.put("flowId", flowId)

    fun start(factory: ObjectFactory, flow: FlowTypes.Primary, retryPolicy: RetryPolicy) {
        factory.put("flow", flow.name)
        this.retryPolicy = retryPolicy
        ready.complete(Unit)
    }

    fun isSimEnvironment(factory: ObjectFactory) = factory.get<PhonePeEnvironment>("merchantSdkEnv") == PhonePeEnvironment.SIMULATOR

    /** The apps that can handle a UPI pay intent. */
    fun getInstalledUpiApps(factory: ObjectFactory): List<UpiApp> {
        val packageManager = factory.applicationContext.packageManager
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0).map {
            val packageInfo = packageManager.getPackageInfo(it.activityInfo.packageName, 0)
            // longVersionCode exists from API 28; older devices give the int versionCode widened
            // to Long.
            val version = if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            UpiApp(it.activityInfo.packageName, it.loadLabel(packageManager).toString(), version)
        }
    }

    /**
     * Asks the PhonePe app, through its content provider, and calls back exactly once with its
     * answer, or with "" when the app cannot be reached.
     */
    fun execute(factory: ObjectFactory, request: ApiRequests, callback: (String) -> Unit) {
        val answer = try {
            // The authority is the chosen package plus ".sdk", so the simulator environment
            // reaches the sim package's provider.
            val uri = Uri.parse("content://${PhonePeAppUtils.getPackageName(factory)}.sdk")
            factory.applicationContext.contentResolver.call(uri, request.method, null, request.extras())?.getString("response")
        } catch (e: Exception) {
            Logger.error("Analytics", "app communication failed", e)
            null
        }
        // A missing response and a failed call both arrive as an empty string, so the callback
        // cannot tell them apart.
        callback(answer.orEmpty())
    }
}
