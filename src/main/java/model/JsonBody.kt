/*
 * Wraps a JSON object for ObjectFactory to build; bodies are never cached, so each get or
 * fromJsonString returns its own object. The static helpers read org.json values with JSON null
 * mapped to Kotlin null.
 */
package model

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.ObjectFactory
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object read from or sent to the API. Bodies are built fresh for every get. */
open class JsonBody : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory
    /**
     * Replaced wholesale by fromJsonString rather than merged.
     */
    var json = JSONObject()

    /** The value under key, or null when it is missing or JSON null: ask for a nullable T. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = json.opt(key).takeUnless { it == JSONObject.NULL } as T

    fun put(key: String, value: Any?) = apply { json.put(key, value) }

    fun toJsonString(): String = json.toString()

    override fun isCachingAllowed() = false

    override fun init(objectFactory: ObjectFactory, factory: ObjectFactory.Provider?) {
        this.objectFactory = objectFactory
    }

    companion object {
        /** A body of bodyClass holding json; empty when json does not parse as an object. */
        @JvmStatic
        fun <T : JsonBody> fromJsonString(json: String?, objectFactory: ObjectFactory, bodyClass: Class<T>): T =
            objectFactory.get(bodyClass).apply {
                // Any parse failure, including null or non-object text, leaves an empty object
                // instead of throwing.
                this.json = try {
                    JSONObject(json.orEmpty())
                } catch (e: Exception) {
                    JSONObject()
                }
            }

        /**
         * Same null mapping as get, and a null obj gives null; the array variant below also gives
         * null for an index out of range.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> getOrNull(obj: JSONObject?, key: String): T? = obj?.opt(key).takeUnless { it == JSONObject.NULL } as T?

        @JvmStatic
        fun get(array: JSONArray, index: Int): Any? = array.opt(index).takeUnless { it == JSONObject.NULL }
    }
}

class StatusMap : JsonBody()

class MappingResponse : JsonBody()
