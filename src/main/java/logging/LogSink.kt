/*
 * The logging contract: tagged levels for SDK messages and console levels for page messages.
 */
package logging

/**
 * Where Logger writes: DefaultLogSink, or ToggleableLogSink when the merchant chooses.
 */
interface LogSink {
    fun info(tag: String, message: String, error: Exception?)
    fun error(tag: String, message: String, t: Exception?)
    fun debug(tag: String, message: String, t: Exception?)
    fun verbose(tag: String, message: String, e: Exception?)
    /**
     * warn takes no tag; Logger folds the tag into the message.
     */
    fun warn(message: String, e: Exception?)
    fun consoleError(sourceId: String?, lineNumber: Int?, message: String?)
    fun consoleLog(sourceId: String?, lineNumber: Int?, message: String?)
    fun consoleDebug(sourceId: String?, lineNumber: Int?, message: String?)
    fun consoleInfo(sourceId: String?, lineNumber: Int?, message: String?)
    fun consoleWarn(sourceId: String?, lineNumber: Int?, message: String?)

    companion object {
        /** Example: "page.js:12 loaded". */
        @JvmStatic
        fun consoleMessage(sourceId: String?, lineNumber: Int?, message: String?) = "$sourceId:$lineNumber $message"
    }
}
