/*
 * Stand-in for the PhonePe app, another program on the device: its content provider answers the
 * SDK's app communication (the user's mapping id for a merchant, and whether one-click pay can
 * pay an amount from the user's balance). install() also makes the app "installed" under
 * Robolectric, with an activity for its link scheme; a test or the example plays its activity
 * results.
 */
package stubs

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class PaymentAppStub : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val answer = when (method) {
            "getMappingId" -> JSONObject().put("mappingId", mappingId(extras?.getString("merchantId").orEmpty()))
            "isOneClickPayPossible" -> JSONObject().put(
                "possible", !extras?.getString("subEntityId").isNullOrBlank() && extras!!.getLong("amountToCheck") in 1..balance
            )
            else -> return null
        }
        return Bundle().apply { putString("response", answer.toString()) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val PACKAGE = "com.valdano.app"
        /** The signed-in user, and what one-click pay can pay, in paise. */
        var userId = "user-1"
        var balance = 0L

        /** The same id for the same user and merchant. */
        fun mappingId(merchantId: String) = UUID.nameUUIDFromBytes("$merchantId:$userId".toByteArray()).toString()

        fun install(balance: Long) {
            this.balance = balance
            installApp(PACKAGE, "ppe")
            Robolectric.setupContentProvider(PaymentAppStub::class.java, "$PACKAGE.sdk")
        }

        /** Makes an app "installed" with an activity that views scheme's URIs, as a UPI app does with "upi". */
        fun installApp(packageName: String, scheme: String) {
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            })
            val activity = ComponentName(packageName, "$packageName.MainActivity")
            packageManager.addActivityIfNotPresent(activity)
            packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
    }
}
