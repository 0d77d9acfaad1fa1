/*
 * Sends SDK logs and web-view console messages to Android Log, with every tag given a "_PPE"
 * suffix. Each level method picks the Log overload that carries a stack trace only when an
 * exception is passed. The console methods tag everything "WV_CONSOLE_PPE" and format the text
 * with LogSink.consoleMessage. consoleLog and consoleInfo both log at info level.
 */
package logging

import android.util.Log
import androidx.annotation.CallSuper

object DefaultLogSink : LogSink {
    @CallSuper
    override fun info(tag: String, message: String, error: Exception?) {
        // When error is null the elvis branch runs, so Log.i gets no throwable and prints no stack
        // trace. The other level methods follow the same pattern.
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

    override fun error(tag: String, message: String, t: Exception?) {
        t?.let {
            Log.e(
                decorateTag(tag),
                message,
                t
            )
        } ?: Log.e(
            decorateTag(tag),
            message
        )
    }

    override fun debug(tag: String, message: String, t: Exception?) {
        t?.let {
            Log.d(
                decorateTag(tag),
                message,
                t
            )
        } ?: Log.d(
            decorateTag(tag),
            message
        )
    }

    override fun verbose(tag: String, message: String, e: Exception?) {
        e?.let {
            Log.v(
                decorateTag(tag),
                message,
                e
            )
        } ?: Log.v(
            decorateTag(tag),
            message
        )
    }

    /**
     * warn takes no tag, so every warning is logged under the fixed tag "Utils_PPE".
     */
    override fun warn(message: String, e: Exception?) {
        e?.let {
            Log.w(
                decorateTag("Utils"),
                message,
                e
            )
        } ?: Log.w(
            decorateTag("Utils"),
            message
        )
    }

    @CallSuper
    override fun consoleError(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        // The nullable source, line and message are passed through unchanged, and
        // LogSink.consoleMessage decides how nulls appear in the text.
        Log.e(
            decorateTag("WV_CONSOLE"),
            LogSink.consoleMessage(
                sourceId,
                lineNumber,
                message
            )
        )
    }

    @CallSuper
    override fun consoleLog(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        Log.i(
            decorateTag("WV_CONSOLE"),
            LogSink.consoleMessage(
                sourceId,
                lineNumber,
                message
            )
        )
    }

    @CallSuper
    override fun consoleDebug(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        Log.d(
            decorateTag("WV_CONSOLE"),
            LogSink.consoleMessage(
                sourceId,
                lineNumber,
                message
            )
        )
    }

    @CallSuper
    override fun consoleInfo(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        Log.i(
            decorateTag("WV_CONSOLE"),
            LogSink.consoleMessage(
                sourceId,
                lineNumber,
                message
            )
        )
    }

    @CallSuper
    override fun consoleWarn(
        sourceId: String?,
        lineNumber: Int?,
        message: String?
    ) {
        Log.w(
            decorateTag("WV_CONSOLE"),
            LogSink.consoleMessage(
                sourceId,
                lineNumber,
                message
            )
        )
    }

    /**
     * A raw string template appends the suffix, so decorateTag("EventDebug") returns
     * "EventDebug_PPE".
     */
    fun decorateTag(tag: String) = """${tag}_PPE"""
}
