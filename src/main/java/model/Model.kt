/*
 * Holds the SDK's settings access, the parcelable request context and the parser for a UPI app's
 * answer.
 */
package model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.ObjectFactory
import org.json.JSONObject
import java.util.function.Supplier

/** The SDK's settings: the pay API's base URL, the instruments API timeout and feature flag. */
class ConfigProvider : ObjectFactoryInitializationStrategy {
    lateinit var sharedPreferences: Supplier<SharedPreferences>

    override fun isCachingAllowed() = true

    override fun init(objectFactory: ObjectFactory, factory: ObjectFactory.Provider?) {
        // The Supplier opens the PREFERENCES file on each get rather than once at init.
        sharedPreferences = Supplier { objectFactory.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
    }

    companion object {
        const val PREFERENCES = "com.valdano.intent.sdk.config"
    }
}

/** What the page or app context adds to a V1 pay request, as a JSON object. */
class SdkContext(private val json: String) : Parcelable {
    /**
     * Parses on each call and throws JSONException if the stored text is not a JSON object.
     */
    fun toJsonObject() = JSONObject(json)

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.writeString(json)

    companion object CREATOR : Parcelable.Creator<SdkContext> {
        // A null string in the parcel throws NullPointerException here.
        override fun createFromParcel(parcel: Parcel) = SdkContext(parcel.readString()!!)
        override fun newArray(size: Int): Array<SdkContext?> = arrayOfNulls(size)
    }
}

/** A UPI app's answer: its "response" extra, "txnId=..&responseCode=..&Status=..", as a JSON object. */
class UpiResponse private constructor(private val fields: Map<String, String>) {
    override fun toString() = JSONObject(fields).toString()

    companion object {
        @JvmStatic
        fun fromIntent(intent: Intent?): UpiResponse? {
            // A null intent, or a missing or blank response extra, gives null.
            val response = intent?.getStringExtra("response")?.takeIf { it.isNotBlank() } ?: return null
            // Each pair splits at its first '=', a pair without one gets an empty value, and a
            // repeated key keeps its last value: "txnId=T1&Status=SUCCESS" gives
            // {"txnId":"T1","Status":"SUCCESS"}.
            return UpiResponse(response.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") })
        }
    }
}
