/*
 * Starts an event sync and swallows any Exception by logging it at info, including coroutine
 * cancellation.
 */
package events

import logging.Logger

suspend fun syncEvents() {
    try {
        Logger.trace("PpeInternal", "syncing events")
        val eventTracker = Analytics.currentFactory().get(EventTracker::class.java)
        eventTracker.sync()
    } catch (e: Exception) {
        Logger.info("PpeInternal", "failure in event api", e)
    }
}
