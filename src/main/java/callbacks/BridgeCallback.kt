/*
 * Declares the four calls the page bridge makes into its host screen: answering a named page
 * callback, launching an intent URL, checking one-click pay for an amount, and reporting the final
 * payment response.
 */
package callbacks

/** What NativeSdkBridge asks of the screen that hosts the pay page. */
interface BridgeCallback {
    /** Answers the page's callbackName with an error or a response (Base64 JSON). */
    fun sendResponse(callbackName: String?, error: String?, status: String?, context: String?, response: String?)
    fun invokeIntent(context: String?, intentUrl: String, targetPackageName: String?, callbackName: String?)
    fun checkOneClickPay(context: String?, subEntityId: String, amountToCheck: Long, callbackName: String?)
    fun onTransactionComplete(paymentResponse: String?)
}
