/*
 * Lets classes built by ObjectFactory receive the factory and choose whether they are cached.
 */
package com.valdano.intent.sdk.core

import events.ObjectFactory

/** Classes that ObjectFactory.get builds and then hands the factory to. */
interface ObjectFactoryInitializationStrategy {
    /** True when one instance may serve every get of this class from the same factory. */
    fun isCachingAllowed(): Boolean

    fun init(objectFactory: ObjectFactory, factory: ObjectFactory.Provider?)
}
