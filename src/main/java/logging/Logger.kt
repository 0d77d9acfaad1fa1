/*
 * Routes every SDK log call to one replaceable sink; the many short methods only pick the level
 * and fill unused arguments with null.
 */
package logging

/**
 * The SDK's one logger. Everything goes through [sink], which PhonePeKt.init chooses by build type.
 */
object Logger {
    @JvmStatic
    var sink: LogSink = DefaultLogSink

    fun log(tag: String, message: String) = sink.info(tag, message, null)
    fun logError(tag: String, message: String) = sink.error(tag, message, null)
    fun info(tag: String, message: String, e: Exception? = null) = sink.info(tag, message, e)
    fun debug(tag: String, message: String) = sink.debug(tag, message, null)
    fun error(tag: String, message: String, e: Exception? = null) = sink.error(tag, message, e)
    /**
     * LogSink.warn has no tag, so the line arrives as "tag: message".
     */
    fun warn(tag: String, message: String, e: Exception?) = sink.warn("$tag: $message", e)
    fun logException(tag: String, message: String, e: Exception) = sink.error(tag, message, e)
    fun trace(tag: String, message: String) = sink.verbose(tag, message, null)

    // WebView console messages, forwarded by ConsoleLogClient
    fun log(message: String, lineNumber: Int, sourceId: String) = sink.consoleLog(sourceId, lineNumber, message)
    /**
     * The console overloads take the message first and hand the sink sourceId first, so the order
     * flips here; tip goes to consoleInfo.
     */
    fun error(message: String, lineNumber: Int, sourceId: String) = sink.consoleError(sourceId, lineNumber, message)
    fun debug(message: String, lineNumber: Int, sourceId: String) = sink.consoleDebug(sourceId, lineNumber, message)
    fun warn(message: String, lineNumber: Int, sourceId: String) = sink.consoleWarn(sourceId, lineNumber, message)
    fun tip(message: String, lineNumber: Int, sourceId: String) = sink.consoleInfo(sourceId, lineNumber, message)
}
