/*
 * Holds the subscription screen's data and checkout progress, with derived subscribed and checkout
 * flags, plus a payment status check.
 */
package africa.ekima.app.feature.subscription

import africa.ekima.app.core.model.CurrentSubscriptionPlan
import africa.ekima.app.core.model.LearnerSubscription
import africa.ekima.app.core.model.SubscriptionPayment

/**
 * Defaults describe a first load: loading, nothing fetched, no checkout running.
 */
data class SubscriptionUiState(
    val isLoading: Boolean = true,
    val currentPlan: CurrentSubscriptionPlan? = null,
    val subscription: LearnerSubscription? = null,
    val payments: List<SubscriptionPayment> = emptyList(),
    val errorMessage: String? = null,
    val payerPhone: String = "",
    val isCheckingOut: Boolean = false,
    val activePayment: SubscriptionPayment? = null,
    val isPolling: Boolean = false,
    val checkoutError: String? = null,
    val reconcilingPaymentId: String? = null,
) {
    /**
     * A null subscription or accessPlan gives false; "subscribed" in any case gives true.
     */
    val isSubscribed: Boolean
        get() = subscription?.accessPlan?.equals("SUBSCRIBED", ignoreCase = true) == true

    /**
     * All four must hold: a phone of "0712" while isPolling is true gives false.
     */
    val canCheckout: Boolean
        get() = payerPhone.isNotBlank() && !isCheckingOut && !isPolling && currentPlan?.checkoutEnabled == true
}

/**
 * Upper-cases first, so "failed" counts as terminal; any status outside the set gives false.
 */
fun isTerminalPaymentStatus(status : String) : Boolean =
    status.uppercase() in setOf("SUCCEEDED", "FAILED", "CANCELLED", "NEEDS_REVIEW")
