/*
 * Holds the event and callback names of the saved-instruments side, the helpers that find the
 * payment app's package by environment, and PhonePeSdk's logging and event tracking.
 */
package core

import android.content.Intent
import android.content.pm.ResolveInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import events.ObjectFactory
import logging.Logger
import tracking.Tracker

enum class AnalyticsEvent { SDK_GET_SAVED_INSTRUMENTS, LINK_SAVED_INSTRUMENTS_STARTED }

enum class MerchantCallback { ON_INSTRUMENTS_READY, SHOW_LINK_BUTTON, HIDE_LINK_BUTTON, ON_CONSENT_GIVEN, ON_CONSENT_NOT_GIVEN }

/** The PhonePe app as seen from the merchant's device. */
object PhonePeAppUtils {
    private const val PACKAGE_NAME = "com.valdano.app"
    private const val PACKAGE_NAME_SIM = "com.valdano.app.sim"

    /**
     * Any environment other than SIMULATOR, including none stored, gives the release package.
     */
    fun getPackageName(factory: ObjectFactory) =
        if (factory.get<PhonePeEnvironment>("merchantSdkEnv") == PhonePeEnvironment.SIMULATOR) PACKAGE_NAME_SIM else PACKAGE_NAME

    /**
     * getPackageInfo throws when the package is absent, so reaching true means it is installed;
     * every exception reads as not installed.
     */
    fun isInstalled(factory: ObjectFactory) = try {
        factory.applicationContext.packageManager.getPackageInfo(getPackageName(factory), 0)
        true
    } catch (e: Exception) {
        false
    }

    fun queryActivities(factory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        factory.applicationContext.packageManager.queryIntentActivities(intent, 0)
}

/** The saved-instruments side of the SDK. */
object PhonePeSdk {
    fun init() = Logger.info("PhonePeSdk", "user account created")

    /** Failures are logged, as for every other event. */
    fun trackEvent(event: AnalyticsEvent, params: Map<String, String>?) = Tracker.track(event.name, params.orEmpty())
}
