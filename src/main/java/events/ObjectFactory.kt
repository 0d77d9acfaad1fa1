/*
 * A locked key-value store plus a per-class instance cache that the SDK's helpers are drawn from.
 * Each member takes the factory's own lock, so put, get and the parcel write see a consistent map
 * across threads. get(Class) builds through the no-argument constructor, lets
 * ObjectFactoryInitializationStrategy classes take the factory and provider, and caches only those
 * that allow it. The context is static, so a factory rebuilt from a parcel reaches it without
 * carrying one.
 */
package events

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import model.StatusMap

/**
 * The SDK's container: the values that init seeds (merchant id, env, app id, flow id, token) and
 * the instances that get(Class) builds. Only the values travel in a parcel; instances are built
 * again on the other side.
 */
class ObjectFactory private constructor(private val values: MutableMap<String, Any?>) : Parcelable {

    constructor(context: Context) : this(HashMap()) {
        // Every new factory overwrites the shared context with its application context.
        ObjectFactory.context = context.applicationContext
    }

    private val instances = HashMap<Class<*>, Any>()

    /**
     * Throws NullPointerException while no factory has been built from a Context in this process.
     */
    val applicationContext: Context
        get() = context!!

    /** Hands named objects, such as the "bridgeCallback", to the instances that get(Class) builds. */
    fun interface Provider {
        fun provide(name: String, arg: Any?): Any?
    }

    fun clear() = synchronized(this) {
        values.clear()
        instances.clear()
    }

    fun put(key: String, value: Any?) = synchronized(this) { values[key] = value }

    fun saveString(key: String, value: String) = put(key, value)

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = synchronized(this) { values[key] as T? }

    /** A no-argument instance of cls, initialised when it implements ObjectFactoryInitializationStrategy. */
    @JvmOverloads
    fun <T> get(cls: Class<T>, provider: Provider? = null): T = synchronized(this) {
        // A cached instance returns before construction; classes without
        // ObjectFactoryInitializationStrategy are never cached and get a new instance on each
        // call.
        instances[cls]?.let { return cls.cast(it) }
        // Needs a no-argument constructor; otherwise reflection throws.
        val instance = cls.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, provider)
            if (instance.isCachingAllowed()) instances[cls] = instance
        }
        instance
    }

    /** The mapping id of the sim environment, where the app is not asked. */
    fun getDefaultMappingId() = "SIM_" + get<String>("com.valdano.android.sdk.MerchantId").orEmpty()

    /**
     * StatusMap is not cached, so each call yields a fresh body with only statusCode set.
     */
    fun buildStatusBody(status: String): StatusMap = get(StatusMap::class.java).apply { put("statusCode", status) }

    override fun describeContents() = 0

    /**
     * Only values are written; createFromParcel's private constructor leaves the static context
     * untouched.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = synchronized(this) { out.writeMap(values) }

    companion object {
        /** The application context, set by the first ObjectFactory, i.e. by PhonePeKt.init. */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        var context: Context? = null

        @JvmField
        val CREATOR = object : Parcelable.Creator<ObjectFactory> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel) =
                ObjectFactory(parcel.readHashMap(ObjectFactory::class.java.classLoader) as HashMap<String, Any?>)

            override fun newArray(size: Int): Array<ObjectFactory?> = arrayOfNulls(size)
        }
    }
}
