/*
 * An object-factory strategy that opens the SDK's private SharedPreferences file in init. Reading
 * sdk before init has run throws UninitializedPropertyAccessException.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.ObjectFactory

/** The SDK's local store, where events wait; flushLocalEvents may clear all of it. */
class PreferencesStore : ObjectFactoryInitializationStrategy {
    lateinit var sdk: SharedPreferences

    /**
     * Returning true lets the factory keep one instance, so every caller shares the same sdk
     * handle.
     */
    override fun isCachingAllowed() = true

    override fun init(objectFactory: ObjectFactory, factory: ObjectFactory.Provider?) {
        sdk = objectFactory.applicationContext.getSharedPreferences("com.valdano.intent.sdk.store", Context.MODE_PRIVATE)
    }
}
