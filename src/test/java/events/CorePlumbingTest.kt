/*
 * Tests the SDK's core pieces against the test server. Covered are init seeding the object factory
 * and syncing its INIT event, the local event store with its flush size limit and sync, the Logger
 * sinks, parcelling the factory, how a factory get builds and caches objects, and JsonBody's
 * fallback for bad JSON. store and storedEvents read the events JSON array kept under
 * EventTracker.KEY_EVENTS, and a missing entry reads as empty.
 */
package events

import android.os.Parcel
import android.util.Log
import bridge.NativeSdkBridge
import callbacks.BridgeCallback
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.runBlocking
import logging.DefaultLogSink
import logging.Logger
import logging.ToggleableLogSink
import model.JsonBody
import model.StatusMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import paypage.PayPageContext
import storage.PreferencesStore
import support.SdkTest

@RunWith(RobolectricTestRunner::class)
class CorePlumbingTest : SdkTest() {
    private val store get() = Analytics.currentFactory().get(PreferencesStore::class.java).sdk
    private fun storedEvents() = JSONArray(store.getString(EventTracker.KEY_EVENTS, null) ?: "[]")

    @Test
    fun initSeedsFactoryAndSyncsItsInitEvent() {
        // Each init argument lands in the factory under its own key, and the logger sink is left
        // enabled.
        assertTrue(PhonePeKt.init(app, "M1", "F1", PhonePeEnvironment.SIMULATOR, true, "APP1"))
        val factory = Analytics.currentFactory()
        assertEquals("M1", factory.get<String>("com.valdano.android.sdk.MerchantId"))
        assertEquals(PhonePeEnvironment.SIMULATOR, factory.get<PhonePeEnvironment>("merchantSdkEnv"))
        assertEquals("APP1", factory.get<String>("com.valdano.android.sdk.AppId"))
        assertEquals("F1", factory.get<String>("flowId"))
        assertTrue((Logger.sink as ToggleableLogSink).enabled)
        // The INIT event reaches the server asynchronously with the merchant id and the
        // environment name. The store then empties once sync clears what it posted.
        waitFor { server.events.any { it.getString("name") == "INIT" } }
        val init = server.events.last { it.getString("name") == "INIT" }.getJSONObject("properties")
        assertEquals("M1", init.getString("manifestMerchantId"))
        assertEquals("SIMULATOR", init.getString("sdkEnvKey"))
        waitFor { storedEvents().length() == 0 }
    }

    @Test
    fun initWithoutAppIdKeepsEventsLocal() {
        // Without an app id the INIT event stays in the store and, even after 300 ms, is never
        // posted.
        assertTrue(PhonePeKt.init(app, "M2", "F2"))
        assertEquals("INIT", storedEvents().getJSONObject(0).getString("name"))
        Thread.sleep(300)
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun flushClearsTheStoreOnlyOverTheSizeLimit() = runBlocking {
        // A small store is below EventTracker.SIZE_LIMIT, so a flush leaves it exactly as it was.
        val small = storedEvents().toString()
        flushLocalEvents()
        assertEquals(small, store.getString(EventTracker.KEY_EVENTS, null))
        // One character over the limit clears the whole store, unrelated keys such as "other"
        // included.
        store.edit().putString(EventTracker.KEY_EVENTS, "x".repeat(EventTracker.SIZE_LIMIT + 1)).putString("other", "y").commit()
        flushLocalEvents()
        assertNull(store.getString("other", null))
        // init's own flush may run beside this one: each leaves only its report
        waitFor { storedEvents().length() > 0 }
        // After clearing, each flush records its own SDK_EVENTS_FLUSHED event, so that is the only
        // name left.
        assertEquals(setOf("SDK_EVENTS_FLUSHED"), storedEvents().let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("name") }.toSet() })
    }

    @Test
    fun syncPostsStoredEventsAndClearsThem() = runBlocking {
        // track keeps the event in the store; syncEvents posts stored events and then empties the
        // store.
        Analytics.currentFactory().get(EventTracker::class.java).run { track(createEvent("E1").put("k", "v")) }
        syncEvents()
        assertEquals("v", server.events.first { it.getString("name") == "E1" }.getJSONObject("properties").getString("k"))
        assertEquals(0, storedEvents().length())
    }

    @Test
    fun loggerWritesThroughTheChosenSink() {
        ShadowLog.clear()
        // The "Net" tag is written as "Net_PPE". DefaultLogSink writes, ToggleableLogSink(false)
        // drops, ToggleableLogSink(true) writes info, and the error line is absent, leaving only
        // "shown" and "enabled".
        Logger.sink = DefaultLogSink
        Logger.info("Net", "shown")
        // Console lines go to WV_CONSOLE_PPE at INFO level as "source:line message", here
        // "page.js:3 console line".
        Logger.log("console line", 3, "page.js")
        Logger.sink = ToggleableLogSink(false)
        Logger.info("Net", "hidden")
        Logger.sink = ToggleableLogSink(true)
        Logger.info("Net", "enabled")
        Logger.error("Net", "errors are dropped")
        assertEquals(listOf("shown", "enabled"), ShadowLog.getLogsForTag("Net_PPE").map { it.msg })
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("WV_CONSOLE_PPE").single().type)
        assertEquals("page.js:3 console line", ShadowLog.getLogsForTag("WV_CONSOLE_PPE").single().msg)
    }

    @Test
    fun factoryValuesSurviveAParcel() {
        val factory = Analytics.currentFactory()
        factory.put("merchantSdkEnv", PhonePeEnvironment.RELEASE)
        factory.put("payPageContext", PayPageContext())
        val parcel = Parcel.obtain()
        factory.writeToParcel(parcel, 0)
        // Rewinding to position 0 is needed before reading, since writing left the position at the
        // end of the data.
        parcel.setDataPosition(0)
        val copy = ObjectFactory.CREATOR.createFromParcel(parcel)
        assertEquals("MERCHANT", copy.get<String>("com.valdano.android.sdk.MerchantId"))
        assertEquals(PhonePeEnvironment.RELEASE, copy.get<PhonePeEnvironment>("merchantSdkEnv"))
        // Only the type of PayPageContext survives, because it writes no fields.
        assertTrue(copy.get<Any>("payPageContext") is PayPageContext)
    }

    @Test
    fun getBuildsInitialisesAndCachesOnlyWhenAllowed() {
        val factory = Analytics.currentFactory()
        // EventTracker is cached, so two gets return the same instance.
        assertSame(factory.get(EventTracker::class.java), factory.get(EventTracker::class.java))
        val callback = object : BridgeCallback {
            override fun sendResponse(callbackName: String?, error: String?, status: String?, context: String?, response: String?) {}
            override fun invokeIntent(context: String?, intentUrl: String, targetPackageName: String?, callbackName: String?) {}
            override fun checkOneClickPay(context: String?, subEntityId: String, amountToCheck: Long, callbackName: String?) {}
            override fun onTransactionComplete(paymentResponse: String?) {}
        }
        // The lambda answers named lookups while the bridge is built. The bridge ends up holding
        // that callback and this very factory.
        val bridge = factory.get(NativeSdkBridge::class.java) { name, _ -> if (name == "bridgeCallback") callback else null }
        assertSame(callback, bridge.callback)
        assertSame(factory, bridge.objectFactory)
        // A second get returns a new bridge, so NativeSdkBridge instances are not cached.
        assertNotSame(bridge, factory.get(NativeSdkBridge::class.java))
    }

    @Test
    fun jsonThatDoesNotParseGivesAnEmptyBody() {
        // Text that does not parse gives an empty StatusMap rather than an exception: no
        // statusCode, and "{}" as its JSON.
        val body = JsonBody.fromJsonString("{not json", Analytics.currentFactory(), StatusMap::class.java)
        assertNull(body.get<String?>("statusCode"))
        assertEquals("{}", body.toJsonString())
    }
}
