/*
 * Limits logging to info messages and web-view console messages, and writes those only when
 * enabled is true. error, debug, verbose and warn do nothing whatever the flag says. Tags get the
 * same "_PPE" suffix as in DefaultLogSink, so output from either sink can be filtered the same
 * way.
 */
package logging

import android.util.Log

/**
 * enabled is a val read on every call, so the on or off choice is fixed for the lifetime of each
 * instance.
 */
class ToggleableLogSink(val enabled: Boolean) : LogSink {
    /**
     * This is the only tagged level that can produce output; it attaches the exception's stack
     * trace only when one is given.
     */
    override fun info(tag: String, message: String, error: Exception?) {
        if (enabled) {
            error?.let {
                Log.i(
                    decorateTag(tag),
                    message,
                    error
                )
            } ?: Log.i(
                decorateTag(tag),
                message
            )
        }
    }

    /**
     * Errors are dropped even when enabled is true, so anything logged through Logger.error is
     * lost with this sink.
     */
    override fun error(tag: String, message: String, t: Exception?) {
        // no-op
    }

    override fun debug(tag: String, message: String, t: Exception?) {
        // no-op
    }

    override fun verbose(tag: String, message: String, e: Exception?) {
        // no-op
    }

    override fun warn(message: String, e: Exception?) {
        // no-op
    }

    override fun consoleError(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        // Each console method checks the flag before doing anything, so a disabled sink does not
        // even build the console message text.
        if (enabled) {
            Log.e(
                decorateTag("WV_CONSOLE"),
                LogSink.consoleMessage(
                    sourceId,
                    lineNumber,
                    message
                )
            )
        }
    }

    override fun consoleLog(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        if (enabled) {
            Log.i(
                decorateTag("WV_CONSOLE"),
                LogSink.consoleMessage(
                    sourceId,
                    lineNumber,
                    message
                )
            )
        }
    }

    override fun consoleDebug(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        if (enabled) {
            Log.d(
                decorateTag("WV_CONSOLE"),
                LogSink.consoleMessage(
                    sourceId,
                    lineNumber,
                    message
                )
            )
        }
    }

    override fun consoleInfo(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        if (enabled) {
            Log.i(
                decorateTag("WV_CONSOLE"),
                LogSink.consoleMessage(
                    sourceId,
                    lineNumber,
                    message
                )
            )
        }
    }

    override fun consoleWarn(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        if (enabled) {
            Log.w(
                decorateTag("WV_CONSOLE"),
                LogSink.consoleMessage(
                    sourceId,
                    lineNumber,
                    message
                )
            )
        }
    }

    /**
     * This duplicates DefaultLogSink.decorateTag, so both sinks have to be changed together to
     * keep tags consistent.
     */
    fun decorateTag(tag: String) = """${tag}_PPE"""
}
