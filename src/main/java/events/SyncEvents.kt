package events

import logger.Logger

suspend fun syncEvents() {
    // Exceptions from sync are logged at info level and not rethrown.
    try {
        Logger.trace("PpeInternal", "syncing events")
        val eventTracker = Locator.container().get(EventTracker::class.java)
        eventTracker.sync()
    } catch (e: Exception) {
        Logger.info("PpeInternal", "failure in event api", e)
    }
}
