/*
 * Keeps the subscription screen's state in one StateFlow and loads the current plan, subscription
 * and payment history when created and on retry. Checkout sends the plan and payer phone, stores
 * the returned payment, and then polls that payment until its status is terminal, reloading the
 * account at that point. Reconciling marks the payment id in state while the request runs and
 * reloads on success. Each change goes through update, so coroutines running at the same time
 * apply their edits to the latest state.
 */
package africa.ekima.app.feature.subscription

import africa.ekima.app.core.common.result.AppResult
import africa.ekima.app.core.data.repository.SubscriptionRepository
import africa.ekima.app.core.ui.error.toUserMessage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Waited before every poll, including the first, so the first status check comes 5 s after
 * checkout returns.
 */
private const val POLL_INTERVAL_MS = 5_000L

private const val POLL_MAX_ATTEMPTS = 24 // ~2 minutes

class SubscriptionViewModel(
    private val subscriptionRepository: SubscriptionRepository,
) : ViewModel() {

    /**
     * Only this class writes the state; uiState exposes it read-only.
     */
    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()
    init {
        load()
    }

    fun retry() {
        // load only ever sets isLoading to false, so retry raises it here before reloading.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // The three requests run one after another in this coroutine, not in parallel.
            val planResult = subscriptionRepository.getCurrentPlan()
            val subscriptionResult = subscriptionRepository.getMySubscription()
            val paymentsResult = subscriptionRepository.getPayments()
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    currentPlan = (planResult as? AppResult.Success)?.data ?: state.currentPlan,
                    subscription = (subscriptionResult as? AppResult.Success)?.data ?: state.subscription,
                    payments = (paymentsResult as? AppResult.Success)?.data ?: state.payments,
                    errorMessage = if (
                        planResult is AppResult.Failure &&
                        subscriptionResult is AppResult.Failure &&
                        paymentsResult is AppResult.Failure
                    ) {
                        planResult.error.toUserMessage("Couldn't load your subscription.")
                    } else {
                        null
                    },
                )
            }
        }
    }

    fun onPayerPhoneChange(value: String) {
        // Editing the phone clears any stale checkout error.
        _uiState.update { it.copy(payerPhone = value, checkoutError = null) }
    }

    /**
     * Starts checkout for the current plan, using a freshly generated idempotency key.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun checkout() {
        val state = _uiState.value
        // Without a loaded plan, checkout returns without changing state.
        val planId = state.currentPlan?.plan?.uid ?: return
        if (!state.canCheckout) return
        // Set before the coroutine starts, so the state shows progress at once.
        _uiState.update { it.copy(isCheckingOut = true, checkoutError = null) }
        viewModelScope.launch {
            // A fresh key is made on every call that passes the guard above; a tap made while a
            // checkout or poll runs is not sent.
            when (val result = subscriptionRepository.checkout(
                planId = planId,
                payerMsisdn = state.payerPhone,
                idempotencyKey = Uuid.random().toString(),
            )) {
                is AppResult.Success -> {
                    _uiState.update {
                        it.copy(isCheckingOut = false, activePayment = result.data)
                    }
                    // Polling runs in its own coroutine, after isCheckingOut has already been
                    // cleared.
                    pollPayment(result.data.uid)
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        isCheckingOut = false,
                        checkoutError = result.error.toUserMessage("Checkout could not be started."),
                    )
                }
            }
        }
    }

    /**
     * Polls the payment every 5 s, up to 24 times, until it reaches a terminal status; the
     * account is then reloaded.
     */
    private fun pollPayment(paymentId: String) {
        _uiState.update { it.copy(isPolling = true) }
        viewModelScope.launch {
            repeat(POLL_MAX_ATTEMPTS) {
                // With 24 attempts, the last check comes about 120 s after start, plus the time
                // spent on requests.
                delay(POLL_INTERVAL_MS)
                val result = subscriptionRepository.getPayment(paymentId)
                // A failed request does not stop polling, but it still uses up one of the
                // attempts.
                if (result is AppResult.Success) {
                    _uiState.update { it.copy(activePayment = result.data) }
                    if (isTerminalPaymentStatus(result.data.status)) {
                        _uiState.update { it.copy(isPolling = false) }
                        load()
                        return@launch
                    }
                }
            }
            // No terminal status after all attempts: stop polling.
            _uiState.update { it.copy(isPolling = false) }
        }
    }

    /** Reconciles a payment, then reloads the account if that succeeded. */
    fun reconcilePayment(paymentId: String) {
        _uiState.update { it.copy(reconcilingPaymentId = paymentId) }
        viewModelScope.launch {
            val result = subscriptionRepository.reconcilePayment(paymentId)
            // Cleared whatever the result, and a failure leaves no message in state.
            _uiState.update { it.copy(reconcilingPaymentId = null) }
            if (result is AppResult.Success) load()
        }
    }
}
