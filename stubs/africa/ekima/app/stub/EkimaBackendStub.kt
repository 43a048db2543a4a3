/*
 * Stand-in for the Ekima backend, which can't be had here: plans, the learner's subscription and
 * payments, checkout and reconcile over HTTP on this machine, from its own state in memory. It is
 * the stand-in for the mobile-money billing behind the backend too, so it answers unpaid: a checkout
 * makes a payment that stays PENDING until a test settles it with [settle].
 */
package africa.ekima.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class EkimaBackendStub(port: Int = 0) : AutoCloseable {
    val planUid = "annual-2027"
    val planName = "Ekima Annual"
    val planAmount = 30000.0
    val planMonths = 12
    val payments = LinkedHashMap<String, JSONObject>()
    private val paymentsByKey = HashMap<String, JSONObject>()
    private var subscription = JSONObject().put("accessPlan", "FREE").put("subscriptionExpiresAt", JSONObject.NULL)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** Settles a payment as the billing service would: SUCCEEDED subscribes the learner for the plan. */
    @Synchronized
    fun settle(paymentUid: String, status: String, failureReason: String? = null) {
        payments.getValue(paymentUid).put("status", status).put("failureReason", failureReason ?: JSONObject.NULL)
        if (status == "SUCCEEDED") {
            subscription = JSONObject().put("accessPlan", "SUBSCRIBED")
                .put("subscriptionExpiresAt", LocalDate.now().plusMonths(planMonths.toLong()).toString())
        }
    }

    /** POST me/subscription-payments: one payment per idempotency key. */
    @Synchronized
    fun checkout(planUid: String, payerMsisdn: String, idempotencyKey: String?): Pair<Int, JSONObject> {
        if (idempotencyKey.isNullOrBlank()) return refuse(400, "An Idempotency-Key header is required.")
        paymentsByKey[idempotencyKey]?.let { return 200 to it }
        if (planUid != this.planUid) return refuse(404, "Unknown plan $planUid.")
        if (!payerMsisdn.replace(" ", "").matches(Regex("""\+?\d{9,15}"""))) {
            return refuse(422, "$payerMsisdn is not a mobile-money phone number.")
        }
        val payment = JSONObject().put("uid", UUID.randomUUID().toString()).put("status", "PENDING")
            .put("failureReason", JSONObject.NULL).put("planName", planName).put("amount", planAmount)
            .put("currency", "TZS")
        payments[payment.getString("uid")] = payment
        paymentsByKey[idempotencyKey] = payment
        return 201 to payment
    }

    @Synchronized
    private fun route(method: String, path: String, idempotencyKey: String?, body: String): Pair<Int, JSONObject> {
        val paymentPath = Regex("/me/subscription-payments/([^/]+)(/reconcile)?").matchEntire(path)
        return when {
            method == "GET" && path == "/subscription-plans/current" -> 200 to JSONObject()
                .put("plan", JSONObject().put("uid", planUid).put("name", planName).put("durationMonths", planMonths))
                .put("price", JSONObject().put("amount", planAmount).put("currency", "TZS"))
                .put("checkoutEnabled", true)
            method == "GET" && path == "/me/subscription" -> 200 to subscription
            method == "GET" && path == "/me/subscription-payments" ->
                200 to JSONObject().put("payments", JSONArray(payments.values.reversed()))
            method == "POST" && path == "/me/subscription-payments" -> JSONObject(body).let {
                checkout(it.optString("planUid"), it.optString("payerMsisdn"), idempotencyKey)
            }
            // Reconcile asks the billing service, which answers unpaid: the payment stays as it is.
            paymentPath != null && method == (if (paymentPath.groupValues[2].isEmpty()) "GET" else "POST") ->
                payments[paymentPath.groupValues[1]]?.let { 200 to it }
                    ?: refuse(404, "Unknown payment ${paymentPath.groupValues[1]}.")
            else -> refuse(404, "No route for $method $path.")
        }
    }

    private fun refuse(code: Int, message: String) = code to JSONObject().put("message", message)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().readText()
        val (code, json) = route(
            exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Idempotency-Key"), body,
        )
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
