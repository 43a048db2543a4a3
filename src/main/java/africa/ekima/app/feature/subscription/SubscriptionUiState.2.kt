package africa.ekima.app.feature.subscription

import africa.ekima.app.core.model.CurrentSubscriptionPlan
import africa.ekima.app.core.model.LearnerSubscription
import africa.ekima.app.core.model.SubscriptionPayment

data class SubscriptionUiState(
    val isLoading: Boolean = true,
    val currentPlan: CurrentSubscriptionPlan? = null,
    val subscription: LearnerSubscription? = null,
    val payments: List<SubscriptionPayment> = emptyList(),
    val errorMessage: String? = null,
    val payerPhone: String = "",
    val isCheckoutSubmitting: Boolean = false,
    val activePayment: SubscriptionPayment? = null,
    val isPollingPayment: Boolean = false,
    val checkoutError: String? = null,
    val reconcilingPaymentId: String? = null,
) {
    /**
     * Only the phone is checked here; checkout() also returns early without a current plan.
     */
    val canCheckout: Boolean
        get() = payerPhone.isNotBlank()
}

/**
 * Case is ignored, so "succeeded" also stops polling. Any other status counts as still pending and
 * keeps the poll going.
 */
fun isTerminalPaymentStatus(status : String) : Boolean =
    status.uppercase() in setOf("SUCCEEDED", "FAILED", "CANCELLED", "NEEDS_REVIEW")
