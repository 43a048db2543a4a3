/*
 * Tests SubscriptionViewModel over an in-memory SubscriptionRepository, with a
 * StandardTestDispatcher installed as Main. runTest shares that dispatcher's scheduler, so
 * launched work runs only when advanceUntilIdle is called, and delays pass in virtual time. The
 * stored results cover the three loads failing together or apart, and a payment that never
 * settles.
 */
package africa.ekima.app.feature.subscription

import africa.ekima.app.core.common.result.AppError
import africa.ekima.app.core.common.result.AppResult
import africa.ekima.app.core.data.repository.SubscriptionRepository
import africa.ekima.app.core.model.CurrentSubscriptionPlan
import africa.ekima.app.core.model.LearnerSubscription
import africa.ekima.app.core.model.SubscriptionPayment
import africa.ekima.app.core.model.SubscriptionPlan
import africa.ekima.app.core.model.SubscriptionPrice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules under the jobs that the stand-in backend can't bring about: partial failures, the poll's end. */
@OptIn(ExperimentalCoroutinesApi::class)
class SubscriptionViewModelTest {
    /**
     * checkoutEnabled is true, so the checkout in pollingGivesUpAfterMaxAttempts is allowed.
     */
    private val plan = CurrentSubscriptionPlan(SubscriptionPlan("annual", "Annual", 12), SubscriptionPrice(30000.0, "TZS"), true)
    private val pending = SubscriptionPayment("p1", "PENDING", null, "Annual", 30000.0, "TZS")
    /**
     * One shared Failure whose message the load-error test expects back as errorMessage.
     */
    private val down = AppResult.Failure(AppError("Backend down."))

    /** Answers the plan as given, the account either way, and every payment as still pending. */
    private inner class Repository(val planResult: AppResult<CurrentSubscriptionPlan>, val accountUp: Boolean) :
        SubscriptionRepository {
        // Counts getPayment calls, that is, how many status polls were made.
        var polls = 0
        override suspend fun getCurrentPlan() = planResult
        override suspend fun getMySubscription() = if (accountUp) AppResult.Success(LearnerSubscription("FREE", null)) else down
        override suspend fun getPayments() = if (accountUp) AppResult.Success(listOf(pending)) else down
        override suspend fun checkout(planId: String, payerMsisdn: String, idempotencyKey: String) = AppResult.Success(pending)
        // Always PENDING, so polling never sees a final status and has to stop on its own attempt
        // limit.
        override suspend fun getPayment(paymentId: String) = AppResult.Success(pending).also { polls++ }
        override suspend fun reconcilePayment(paymentId: String) = AppResult.Success(pending)
    }

    @Before
    fun mainDispatcher() = Dispatchers.setMain(StandardTestDispatcher())

    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    @Test
    fun errorShowsOnlyWhenAllThreeLoadsFail() = runTest {
        // partly fails only the plan; wholly also fails the account calls, so all three loads
        // fail.
        val partly = SubscriptionViewModel(Repository(down, accountUp = true))
        val wholly = SubscriptionViewModel(Repository(down, accountUp = false))
        advanceUntilIdle()
        // One failed load out of three shows no error, and the loads that succeeded still fill the
        // state.
        assertNull(partly.uiState.value.errorMessage)
        assertEquals(listOf(pending), partly.uiState.value.payments)
        assertEquals("Backend down.", wholly.uiState.value.errorMessage)
    }

    @Test
    fun pollingGivesUpAfterMaxAttempts() = runTest {
        val repository = Repository(AppResult.Success(plan), accountUp = true)
        val viewModel = SubscriptionViewModel(repository)
        advanceUntilIdle()
        viewModel.onPayerPhoneChange("+255712345678")
        viewModel.checkout()
        viewModel.checkout() // a second tap while the first checkout runs starts no second payment or poll
        advanceUntilIdle()
        // 24 getPayment calls for both taps together show that the second tap added no poll.
        // Virtual time lets the whole loop finish without real waiting.
        assertEquals(24, repository.polls)
        // Polling ends even though the payment is still PENDING.
        assertFalse(viewModel.uiState.value.isPolling)
    }

    @Test
    fun checkoutNeedsAnEnabledPlanAndNoRunningPayment() {
        // A checkout-enabled plan and a phone number, with every other field at its default.
        val ready = SubscriptionUiState(currentPlan = plan, payerPhone = "+255712345678")
        assertTrue(ready.canCheckout)
        // Each copy breaks one condition, and each must turn canCheckout false.
        assertFalse(ready.copy(currentPlan = plan.copy(checkoutEnabled = false)).canCheckout)
        assertFalse(ready.copy(isPolling = true).canCheckout)
    }
}
