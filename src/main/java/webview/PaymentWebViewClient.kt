package webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import logging.Logger

/**
 * Forwards WebView load and error events to the given callback.
 */
class PaymentWebViewClient(val paymentWebviewClientCallback: PaymentWebViewCallback) : WebViewClient() {
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        Logger.debug("EazyOTPWebviewClient", "WEBVIEW ERROR ${error.description} ${request.url}")
        // view.title can be null, for example when the failing page never loaded.
        paymentWebviewClientCallback.onError(request.url.toString(), error.description.toString(), view.title)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        paymentWebviewClientCallback.onPageLoaded(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Every navigation is loaded into this same WebView instead of being handed elsewhere;
        // true stops the WebView from loading it a second time.
        view.loadUrl(request.url.toString())
        return true
    }
}
