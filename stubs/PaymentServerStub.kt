/*
 * Stand-in for the payment server (the pay APIs, the saved-instruments API and the events API),
 * which can't be had here. It listens on 127.0.0.1 only and answers from what each request holds:
 * the token names an order registered with createOrder (as the merchant's backend would create
 * it), and a mapping id has instruments once grantConsent has run (as the user's consent in the
 * app would do).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PaymentServerStub : AutoCloseable {
    class Order(val orderId: String, val amount: Long, val subEntityId: String?)

    private val orders = ConcurrentHashMap<String, Order>()
    private val consents = ConcurrentHashMap<String, JSONArray>()
    /** Every event the events API received. */
    val events = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        serve("/apis/hermes/pg/v2/pay") { pay(it.optString("token"), it.optJSONObject("paymentMode")) }
        // V1 carries the same fields as JSON text under "request"
        serve("/apis/hermes/pg/v1/pay") { JSONObject(it.optString("request", "{}")).let { r -> pay(r.optString("token"), r.optJSONObject("paymentMode")) } }
        serve("/apis/hermes/pg/v1/instruments") { instruments(it.optString("mappingId"), it.optString("token")) }
        serve("/apis/events") { body ->
            val received = body.getJSONArray("events")
            for (i in 0 until received.length()) events.add(received.getJSONObject(i))
            200 to JSONObject().put("success", true).put("received", received.length())
        }
        server.start()
    }

    /** amount is in paise. */
    fun createOrder(token: String, orderId: String, amount: Long, subEntityId: String? = null) {
        orders[token] = Order(orderId, amount, subEntityId)
    }

    fun grantConsent(mappingId: String, instruments: JSONArray) {
        consents[mappingId] = instruments
    }

    private fun pay(token: String, paymentMode: JSONObject?): Pair<Int, JSONObject> {
        val order = orders[token] ?: return unknownToken()
        val type = paymentMode?.optString("type")
        val instrumentResponse = JSONObject().put("type", type)
        when (type) {
            "UPI_INTENT", "PPE_INTENT" -> instrumentResponse.put(
                "intentUrl", "upi://pay?pa=merchant@stub&am=%.2f&tr=%s".format(order.amount / 100.0, order.orderId)
            )
            "PAY_PAGE" -> instrumentResponse.put("redirectInfo", JSONObject().put("url", "$baseUrl/pay-page/${order.orderId}"))
            "UPI_COLLECT" -> {}
            else -> return 200 to JSONObject().put("success", false).put("code", "BAD_REQUEST").put("message", "unsupported payment mode $type")
        }
        return 200 to JSONObject().put("success", true).put("data", JSONObject().put("instrumentResponse", instrumentResponse))
    }

    private fun instruments(mappingId: String, token: String): Pair<Int, JSONObject> {
        val order = orders[token] ?: return unknownToken()
        val instruments = consents[mappingId]
            ?: return 200 to JSONObject().put("type", "CONSENT_NOT_GRANTED_TO_APP").put("intentUrl", "ppe://linkinstruments?mappingId=$mappingId")
        return 200 to JSONObject().put("type", "INSTRUMENTS_LIST_AVAILABLE").put("instrumentList", instruments)
            .put("details", JSONObject().put("amountToCheck", order.amount).put("subEntityId", order.subEntityId))
    }

    private fun unknownToken() = 401 to JSONObject().put("success", false).put("code", "INVALID_TOKEN").put("message", "unknown token")

    private fun serve(path: String, handle: (JSONObject) -> Pair<Int, JSONObject>) = server.createContext(path) { exchange: HttpExchange ->
        val (code, answer) = try {
            handle(JSONObject(exchange.requestBody.bufferedReader().readText()))
        } catch (e: Exception) {
            400 to JSONObject().put("success", false).put("code", "BAD_REQUEST").put("message", e.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
