/*
 * Forwards a WebView's JavaScript console output to Logger, choosing the Logger method by the
 * message's level and passing along its text, line number and source id.
 */
package pg.activity

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import logging.Logger

class ConsoleLogClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Only LOG, ERROR, DEBUG, WARNING and TIP are forwarded; any other level falls to the
        // empty else branch and is not logged.
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.LOG -> Logger.log(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            ConsoleMessage.MessageLevel.ERROR -> Logger.error(consoleMessage.message(), consoleMessage.lineNumber(),
                consoleMessage.sourceId())

            ConsoleMessage.MessageLevel.DEBUG -> Logger.debug(
                consoleMessage.message(),
                consoleMessage.lineNumber(), consoleMessage.sourceId(),
            )

            ConsoleMessage.MessageLevel.WARNING -> Logger.warn(
                consoleMessage.message(),
                consoleMessage.lineNumber(), consoleMessage.sourceId(),
            )

            ConsoleMessage.MessageLevel.TIP -> Logger.tip(consoleMessage.message(), consoleMessage.lineNumber(),
                consoleMessage.sourceId())

            else -> {}
        }
        // Returning false leaves the message unconsumed, so the WebView's default console handling
        // still runs as well.
        return false
    }
}
