/*
 * Clears locally stored analytics events once they grow past the tracker's size limit, then
 * reports the flush as an event of its own. It waits for Analytics to be ready, reads the raw
 * events string from the preferences store and lets EventTracker decide whether it is too large.
 * All failures are logged and swallowed.
 */
package events

import logging.Logger
import storage.PreferencesStore

suspend fun flushLocalEvents() {
    Analytics.awaitReady()
    try {
        val storage = Analytics.currentFactory().get(PreferencesStore::class.java).sdk
        val storedValue = storage.getString(EventTracker.KEY_EVENTS, null)
        // A missing or blank stored string means there is nothing to check, so the function stops
        // here.
        if (storedValue.isNullOrBlank()) return
        val eventTracker = Analytics.currentFactory().get(EventTracker::class.java)
        val success = eventTracker.isOverSizeLimit(storedValue)
        // A true result from isOverSizeLimit means the stored events are too large, so only that
        // case goes on to the flush.
        if (!success) return
        Logger.trace("PpeInternal", "flushing all events")
        // clear() drops every entry in this preferences store, not just the events key. commit()
        // writes synchronously, so the flush is on disk before the flush event is posted.
        Analytics.currentFactory().get(PreferencesStore::class.java).sdk.edit()
            .clear()
            .commit()
        val eventName = "SDK_EVENTS_FLUSHED"
        // The flush event has its own try, so a failure while posting is logged as an error rather
        // than reported as a size-check failure.
        try {
            val tracker = Analytics.currentFactory().get(EventTracker::class.java)
            tracker.postEvent(tracker.createEvent(eventName))
        }catch(e: Exception){
            Logger.error("EventDebug", "error in send event", e)
        }
    } catch (e: Exception) {
        Logger.info("PpeInternal", "failure while checking local event size limit", e)
    }
}
