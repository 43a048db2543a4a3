/*
 * Declares the subscription data operations the screen needs, each a suspend call returning
 * AppResult so that failures arrive as values. Koin binds it to DefaultSubscriptionRepository, and
 * SubscriptionViewModelTest replaces it with an in-memory version.
 */
package africa.ekima.app.core.data.repository

import africa.ekima.app.core.common.result.AppResult
import africa.ekima.app.core.model.CurrentSubscriptionPlan
import africa.ekima.app.core.model.LearnerSubscription
import africa.ekima.app.core.model.SubscriptionPayment

interface SubscriptionRepository {
    suspend fun getCurrentPlan(): AppResult<CurrentSubscriptionPlan>

    suspend fun getMySubscription(): AppResult<LearnerSubscription>

    suspend fun getPayments(): AppResult<List<SubscriptionPayment>>

    /**
     * A repeated idempotencyKey is expected to give back the same payment, not a new one.
     */
    suspend fun checkout(
        planId: String,
        payerMsisdn: String,
        idempotencyKey: String,
    ): AppResult<SubscriptionPayment>

    suspend fun getPayment(paymentId: String): AppResult<SubscriptionPayment>

    suspend fun reconcilePayment(paymentId: String): AppResult<SubscriptionPayment>
}
