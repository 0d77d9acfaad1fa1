/*
 * Runs JSON POST requests on a pool of daemon threads and reports each answer back. call does the
 * blocking work and folds every outcome, exceptions included, into an ApiResponse. enqueue runs
 * call on the pool and hands the result to a lambda on that worker thread. post wraps enqueue and
 * moves to the main looper before choosing onSuccess or onFailure.
 */
package network

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

interface ApiCallListener {
    fun onSuccess(data: String?)
    fun onFailure(errorBody: String?, responseCode: Int)
}

/** An HTTP answer; responseCode is 0 when no answer came. */
data class ApiResponse(val body: String?, val responseCode: Int)

/** Posts JSON to the pay, instruments and events APIs. */
class ApiClient {
    /**
     * The cached pool reuses idle threads and starts a new one when all are busy; daemon threads
     * do not keep the JVM alive for a pending request.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it, "sdk-api").apply { isDaemon = true } }

    /** Off the calling thread, answered on the main thread: a 2xx answer is a success, anything else a failure. */
    fun post(url: String, headers: Map<String, String>?, body: String, listener: ApiCallListener) =
        enqueue(url, headers, body) {
            Handler(Looper.getMainLooper()).post {
                if (it.responseCode in 200..299) listener.onSuccess(it.body) else listener.onFailure(it.body, it.responseCode)
            }
        }

    /**
     * onDone runs on the pool thread, so a caller that touches UI must switch threads itself, as
     * post does.
     */
    fun enqueue(url: String, headers: Map<String, String>?, body: String, onDone: (ApiResponse) -> Unit) =
        executor.execute { onDone(call(url, headers, body)) }

    /** Blocks until the answer; an unreachable or malformed url gives ApiResponse(null, 0). */
    fun call(url: String, headers: Map<String, String>?, body: String): ApiResponse = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Content-Type", "application/json")
        // Caller headers are set after the default, so a "Content-Type" entry in headers replaces
        // application/json.
        headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        // errorStream can be null for a non-2xx answer; the body is then null but the code is
        // kept, e.g. ApiResponse(null, 500).
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        ApiResponse(stream?.bufferedReader()?.use { it.readText() }, code)
    } catch (e: Exception) {
        // Timeouts after the 10 s connect or 30 s read limit land here too; code 0 lies outside
        // 200..299, so post reports it as a failure.
        ApiResponse(null, 0)
    }
}
