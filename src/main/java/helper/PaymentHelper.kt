/*
 * Carries the factory and one ApiClient; being cached, every get from the same factory shares that
 * client.
 */
package helper

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.ObjectFactory
import network.ApiClient

class PaymentHelper : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory
    val apiClient = ApiClient()

    override fun isCachingAllowed() = true

    override fun init(objectFactory: ObjectFactory, factory: ObjectFactory.Provider?) {
        this.objectFactory = objectFactory
    }
}
