/*
 * Immutable models that DefaultSubscriptionRepository fills from backend JSON; statuses and expiry
 * dates stay as strings, and money is a Double amount plus a currency.
 */
package africa.ekima.app.core.model

data class CurrentSubscriptionPlan(
    val plan: SubscriptionPlan,
    val price: SubscriptionPrice,
    val checkoutEnabled: Boolean,
)

data class SubscriptionPlan(val uid: String, val name: String, val durationMonths: Int)

data class SubscriptionPrice(val amount: Double, val currency: String)

data class LearnerSubscription(val accessPlan: String?, val subscriptionExpiresAt: String?)

data class SubscriptionPayment(
    val uid: String,
    val status: String,
    val failureReason: String?,
    val planName: String,
    val amount: Double,
    val currency: String,
)
