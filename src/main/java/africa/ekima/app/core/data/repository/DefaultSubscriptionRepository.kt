/*
 * Implements the subscription calls with HttpURLConnection and org.json, every public method going
 * through call. call switches to Dispatchers.IO, sends the request, reads the body from the stream
 * that matches the status code, and hands a successful JSON object to that endpoint's parse
 * lambda. Each parse lambda maps backend field names into the model classes. A missing or mistyped
 * field throws JSONException inside call, so it becomes a Failure with no message rather than a
 * crash.
 */
package africa.ekima.app.core.data.repository

import africa.ekima.app.core.common.result.AppError
import africa.ekima.app.core.common.result.AppResult
import africa.ekima.app.core.model.CurrentSubscriptionPlan
import africa.ekima.app.core.model.LearnerSubscription
import africa.ekima.app.core.model.SubscriptionPayment
import africa.ekima.app.core.model.SubscriptionPlan
import africa.ekima.app.core.model.SubscriptionPrice
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * [SubscriptionRepository] over the Ekima backend's HTTP API at [baseUrl] (ending in "/"). A refused
 * request fails with the backend's "message"; an unreachable backend or an unreadable answer fails
 * with none.
 */
class DefaultSubscriptionRepository(private val baseUrl: String) : SubscriptionRepository {

    /**
     * Both nested objects and checkoutEnabled are required, since getJSONObject, getString, getInt
     * and getBoolean throw JSONException for a missing key.
     */
    override suspend fun getCurrentPlan() = call("GET", "subscription-plans/current") {
        val plan = it.getJSONObject("plan")
        val price = it.getJSONObject("price")
        CurrentSubscriptionPlan(
            plan = SubscriptionPlan(plan.getString("uid"), plan.getString("name"), plan.getInt("durationMonths")),
            price = SubscriptionPrice(price.getDouble("amount"), price.getString("currency")),
            checkoutEnabled = it.getBoolean("checkoutEnabled"),
        )
    }

    /**
     * Either field may be absent or JSON null and then comes back as null; a learner on the free
     * plan gives accessPlan FREE and a null expiry.
     */
    override suspend fun getMySubscription() = call("GET", "me/subscription") {
        LearnerSubscription(it.stringOrNull("accessPlan"), it.stringOrNull("subscriptionExpiresAt"))
    }

    override suspend fun getPayments() = call("GET", "me/subscription-payments") {
        val payments = it.getJSONArray("payments")
        // Keeps the backend's order. An empty array gives an empty list, and one malformed entry
        // fails the whole call.
        List(payments.length()) { i -> payments.getJSONObject(i).toPayment() }
    }

    /**
     * The key travels as the Idempotency-Key header. DefaultSubscriptionRepositoryTest expects two
     * calls with the same key to yield one payment.
     */
    override suspend fun checkout(planId: String, payerMsisdn: String, idempotencyKey: String) =
        call(
            "POST",
            "me/subscription-payments",
            JSONObject().put("planUid", planId).put("payerMsisdn", payerMsisdn),
            idempotencyKey,
        ) { it.toPayment() }

    override suspend fun getPayment(paymentId: String) =
        call("GET", "me/subscription-payments/$paymentId") { it.toPayment() }

    /**
     * Sent with no body and no key; the answer is parsed as the payment's state after reconciling.
     */
    override suspend fun reconcilePayment(paymentId: String) =
        call("POST", "me/subscription-payments/$paymentId/reconcile") { it.toPayment() }

    private suspend fun <T> call(
        method: String,
        path: String,
        body: JSONObject? = null,
        idempotencyKey: String? = null,
        parse: (JSONObject) -> T,
    ): AppResult<T> = withContext(Dispatchers.IO) {
        try {
            // Plain concatenation, so paths never start with a slash.
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Only checkout passes a key; every other call sends no Idempotency-Key header.
            idempotencyKey?.let { connection.setRequestProperty("Idempotency-Key", it) }
            if (body != null) {
                // getOutputStream needs doOutput set first. Writing the body before responseCode
                // is read is what sends the payload with the request.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request if it is not sent yet and blocks for the
            // status. Anything from 400 up counts as refused.
            val refused = connection.responseCode >= 400
            // inputStream throws for a refused request, so refusals are read from errorStream,
            // which may be null when no body came back.
            val stream = if (refused) connection.errorStream else connection.inputStream
            // A missing stream becomes an empty string, and JSONObject of an empty or non-object
            // text throws JSONException. So even a 2xx without a JSON object ends as a Failure
            // with no message.
            val answer = JSONObject(stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            // For example, a 422 whose body has message "0712 is not a mobile-money phone number."
            // gives Failure(AppError) with that text. parse runs only on success, and its
            // JSONException is caught below.
            if (refused) AppResult.Failure(AppError(answer.stringOrNull("message"))) else AppResult.Success(parse(answer))
        } catch (e: IOException) {
            AppResult.Failure(AppError())
        } catch (e: JSONException) {
            AppResult.Failure(AppError())
        }
    }
}

/**
 * isNull is true for a missing key as well as for JSON null, so both give Kotlin null, and
 * getString is reached only when a value is present.
 */
private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

/**
 * Shared by every payment endpoint; only failureReason may be null, and the other five fields must
 * be present.
 */
private fun JSONObject.toPayment() = SubscriptionPayment(
    uid = getString("uid"),
    status = getString("status"),
    failureReason = stringOrNull("failureReason"),
    planName = getString("planName"),
    amount = getDouble("amount"),
    currency = getString("currency"),
)
