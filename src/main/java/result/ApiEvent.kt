/*
 * ApiEvent carries either a parsed pay API answer or a transaction's final result. ApiResponse
 * lists what a pay answer can become: an error with its code, an unreadable body, a deep link to
 * an app, a web page with its context, or nothing to act on.
 */
package result

import android.os.Bundle
import paypage.PayPageContext

/** What a pay view model settles on, for PgActivity and PhonePeKt alike. */
sealed class ApiEvent {
    class ApiResponseEvent(val response: ApiResponse) : ApiEvent()

    /** The transaction's end; isCancelled null counts as not cancelled. */
    class ResultEvent(val result: String?, val isCancelled: Boolean?, val manuallyTriggered: Bundle?) : ApiEvent()
}

sealed class ApiResponse {
    class ApiErrorResponse(val errorMessage: String?, val responseCode: Int) : ApiResponse()
    class ParseErrorResponse(val rawResponse: String?) : ApiResponse()
    class DeepLinkResponse(val deepLink: String, val targetPackageName: String?) : ApiResponse()
    class WebViewResponse(val url: String, val payPageContext: PayPageContext) : ApiResponse()
    object NoResponse : ApiResponse()
}
