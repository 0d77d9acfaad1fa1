/*
 * Lets the page's web client report load errors and finished loads by URL.
 */
package webview

interface PaymentWebViewCallback {
    fun onError(url: String, error: String, title: String?)
    fun onPageLoaded(url: String)
}
