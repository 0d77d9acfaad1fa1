/*
 * Persists analytics events as one JSON array string in the sdk preferences and uploads them in a
 * batch. track appends and commits at once; sync reads the array, posts it with the merchant and
 * app ids, and on the first 2xx answer removes exactly the posted entries. Every read and write of
 * the array takes the EventTracker class lock, so several trackers, even in different factories,
 * never interleave their edits.
 */
package events

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import helper.PaymentHelper
import org.json.JSONArray
import org.json.JSONObject
import storage.PreferencesStore
import util.PgFlowMapper

/**
 * Keeps events in PreferencesStore.sdk until sync posts them to the events API. The several
 * names of each operation are the callers'; they do the same.
 */
class EventTracker : ObjectFactoryInitializationStrategy {
    private lateinit var objectFactory: ObjectFactory

    class Event(val name: String) {
        val properties = JSONObject()

        /**
         * null becomes JSONObject.NULL because org.json's put removes the key for a null value;
         * this keeps the property, valued null.
         */
        fun put(key: String, value: Any?) = apply { properties.put(key, value ?: JSONObject.NULL) }
        fun addProperty(key: String, value: Any?) = put(key, value)
    }

    fun createEvent(name: String) = Event(name)
    fun newEvent(name: String) = createEvent(name)

    fun track(event: Event) = synchronized(EventTracker::class.java) {
        val store = objectFactory.get(PreferencesStore::class.java).sdk
        val events = JSONArray(store.getString(KEY_EVENTS, null) ?: "[]")
        events.put(JSONObject().put("name", event.name).put("properties", event.properties).put("time", System.currentTimeMillis()))
        store.edit().putString(KEY_EVENTS, events.toString()).commit()
    }

    fun send(event: Event) = track(event)
    fun sendEvent(event: Event) = track(event)
    fun postEvent(event: Event) = track(event)

    /**
     * Measures characters, not bytes: anything over 262,144 characters counts as over the limit.
     */
    fun isOverSizeLimit(stored: String) = stored.length > SIZE_LIMIT

    /** Posts the stored events, trying up to the retry policy's attempts; clears what was posted. */
    fun sync() {
        val store = objectFactory.get(PreferencesStore::class.java).sdk
        val stored = synchronized(EventTracker::class.java) { store.getString(KEY_EVENTS, null) } ?: return
        val events = JSONArray(stored)
        // No stored array or an empty one means nothing to post.
        if (events.length() == 0) return
        val body = JSONObject()
            .put("merchantId", objectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
            .put("appId", objectFactory.get<String>("com.valdano.android.sdk.AppId"))
            .put("events", events)
        val url = PgFlowMapper.buildUrl(objectFactory, "/apis", "/events")
        val client = objectFactory.get(PaymentHelper::class.java).apiClient
        // Tries up to maxAttempts times and stops at the first 2xx; if every attempt fails the
        // stored events stay for the next sync.
        repeat(Analytics.retryPolicy.maxAttempts) {
            if (client.call(url, null, body.toString()).responseCode in 200..299) {
                synchronized(EventTracker::class.java) {
                    // events tracked while posting stay for the next sync
                    val now = JSONArray(store.getString(KEY_EVENTS, null) ?: "[]")
                    val rest = JSONArray()
                    // Drops the first events.length() entries, the ones just posted: with 3 posted
                    // and 2 tracked meanwhile, entries 3 and 4 remain.
                    for (i in events.length() until now.length()) rest.put(now.get(i))
                    store.edit().putString(KEY_EVENTS, rest.toString()).commit()
                }
                return
            }
        }
    }

    override fun isCachingAllowed() = true

    override fun init(objectFactory: ObjectFactory, factory: ObjectFactory.Provider?) {
        this.objectFactory = objectFactory
    }

    companion object {
        /** The preferences key of the stored events, which flushLocalEvents measures. */
        const val KEY_EVENTS = "1bca992e"
        const val SIZE_LIMIT = 256 * 1024
    }
}
