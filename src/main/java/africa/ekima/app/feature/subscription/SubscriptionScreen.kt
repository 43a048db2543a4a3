/*
 * Draws the subscription screen in Compose from the single uiState that SubscriptionViewModel
 * exposes, showing a loading view, an error view or the content list. The content list holds
 * either a confirmation card or a plan card with a mobile-money checkout form, followed by the
 * payment history. The screen keeps no state of its own: everything is derived from uiState on
 * each recomposition, and every user action goes straight back to the view model through retry,
 * onPayerPhoneChange, checkout or reconcilePayment. isTerminalPaymentStatus decides whether a
 * payment still awaits the payer, and two helpers turn raw status strings into text regardless of
 * their case.
 */
package africa.ekima.app.feature.subscription

import africa.ekima.app.core.designsystem.theme.EkimaCorners
import africa.ekima.app.core.designsystem.theme.EkimaSpacing
import africa.ekima.app.core.designsystem.theme.centeredContentWidth
import africa.ekima.app.core.designsystem.theme.ekimaPrimary
import africa.ekima.app.core.designsystem.theme.ekimaSuccess
import africa.ekima.app.core.designsystem.theme.ekimaWhite
import africa.ekima.app.core.model.SubscriptionPayment
import africa.ekima.app.core.ui.component.EkimaButton
import africa.ekima.app.core.ui.component.EkimaTextField
import africa.ekima.app.core.ui.state.ErrorContent
import africa.ekima.app.core.ui.state.LoadingContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/**
 * Size of the large price figure on the plan card; it overrides the headlineSmall size in that one
 * style.
 */
private val PRICE_FONT_SIZE = 40.sp

/**
 * Subscription screen: a plan card with the mobile-money checkout (or a
 * confirmation card once subscribed), followed by the payment history,
 * which is only shown when there are payments.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SubscriptionViewModel = koinViewModel(),
) {
    // Each new state emitted by the view model triggers a recomposition, and collection pauses
    // while the lifecycle is below its active state, so the view model's polling results are not
    // drawn off-screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.padding(EkimaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
            Text(
                text = "Subscription",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        when {
            // Branch order matters: while isLoading is true no error or content is drawn, and an
            // errorMessage hides the content even if payments are present.
            uiState.isLoading -> LoadingContent(Modifier.fillMaxSize())
            // A delegated local cannot be smart-cast, so the elvis only satisfies the type after
            // the null check above; retry is passed as a reference, so the view model handles it
            // directly.
            uiState.errorMessage != null -> ErrorContent(
                message = uiState.errorMessage ?: "",
                modifier = Modifier.fillMaxSize(),
                onRetry = viewModel::retry,
            )
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .centeredContentWidth(),
                contentPadding = PaddingValues(EkimaSpacing.base),
                verticalArrangement = Arrangement.spacedBy(EkimaSpacing.base),
            ) {
                item {
                    // The subscription flag alone picks the card; a subscribed user never sees the
                    // checkout form.
                    if (uiState.isSubscribed) {
                        // When subscription is null the expiry is null too, and the card shows
                        // only its title.
                        SubscribedCard(uiState.subscription?.subscriptionExpiresAt)
                    } else {
                        PlanCard(uiState = uiState, viewModel = viewModel)
                    }
                }

                // The heading and the rows are added together, so an empty history leaves no
                // orphan heading.
                if (uiState.payments.isNotEmpty()) {
                    item {
                        Text(
                            text = "Payment history",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Keys must be unique across payments because a duplicate uid makes the
                    // LazyColumn throw. Only one row can show the reconciling spinner at a time,
                    // because the state holds a single reconcilingPaymentId.
                    items(uiState.payments, key = { it.uid }) { payment ->
                        PaymentRow(
                            payment = payment,
                            isReconciling = uiState.reconcilingPaymentId == payment.uid,
                            onReconcile = { viewModel.reconcilePayment(payment.uid) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Green-tinted confirmation card; expiresAt is shown exactly as received, with no date parsing or
 * formatting.
 */
@Composable
private fun SubscribedCard(expiresAt: String?) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EkimaCorners.card),
        color = ekimaSuccess.copy(alpha = 0.1f),
    ) {
        Column(modifier = Modifier.padding(EkimaSpacing.lg)) {
            Text(
                text = "You're subscribed",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = ekimaSuccess,
            )
            // The spacer sits inside the check so that no blank gap remains when there is no date.
            if (expiresAt != null) {
                Spacer(Modifier.height(EkimaSpacing.xs))
                Text(
                    text = "Renews/expires $expiresAt",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Reads uiState for display and wires events to viewModel; currentPlan may be missing, so every
 * plan field has a fallback or is skipped.
 */
@Composable
private fun PlanCard(uiState: SubscriptionUiState, viewModel: SubscriptionViewModel) {
    // A null currentPlan makes both values null: the title falls back to a fixed name and the
    // whole price block is skipped.
    val plan = uiState.currentPlan?.plan
    val price = uiState.currentPlan?.price

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EkimaCorners.card),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(EkimaSpacing.lg)) {
            Text(
                text = plan?.name ?: "Ekima annual access",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )

            Spacer(Modifier.height(EkimaSpacing.xs))

            // The price row and the spacer after it appear only together. For example, an amount
            // of 120000.0 shows as "120,000", then the currency, then "/ 12 months" when the plan
            // or its duration is null.
            if (price != null) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // formatPlainAmount drops the fraction before grouping, so 1234567.89 shows as
                    // "1,234,567".
                    Text(
                        text = formatPlainAmount(price.amount),
                        color = ekimaPrimary,
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontSize = PRICE_FONT_SIZE,
                            letterSpacing = (-0.5).sp,
                        ),
                    )
                    Spacer(Modifier.width(EkimaSpacing.xs))
                    // The bottom padding lifts the small currency and duration lines to sit near
                    // the baseline of the bottom-aligned large figure.
                    Column(modifier = Modifier.padding(bottom = EkimaSpacing.xs)) {
                        Text(
                            text = price.currency,
                            color = ekimaPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "/ ${plan?.durationMonths ?: 12} months",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(EkimaSpacing.sm))
            }

            Text(
                text = "Unlock every published topic for your education level.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(EkimaSpacing.lg))

            // Copying the value into a local lets both status checks below smart-cast it, which
            // the delegated uiState would not allow.
            val activePayment = uiState.activePayment
            // While a payment is still open, the pending row replaces the whole form, so no phone
            // field and no Subscribe button are shown until isTerminalPaymentStatus reports a
            // final status.
            if (activePayment != null && !isTerminalPaymentStatus(activePayment.status)) {
                PendingPaymentRow(isPolling = uiState.isPolling)
            } else {
                PaymentProvidersRow()

                Spacer(Modifier.height(EkimaSpacing.base))

                // The field is hoisted: it shows uiState.payerPhone, and typed text appears only
                // once onPayerPhoneChange updates the state. The phone keyboard type changes only
                // the keyboard, not what text is accepted.
                EkimaTextField(
                    value = uiState.payerPhone,
                    onValueChange = viewModel::onPayerPhoneChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = "Mobile-money phone number",
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(EkimaCorners.control),
                )
                // The checkout error is drawn under the field only while the state carries one.
                uiState.checkoutError?.let { error ->
                    Text(
                        text = error,
                        modifier = Modifier.padding(top = EkimaSpacing.sm),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // With no active payment no outcome line is drawn, so a first visit shows only the
                // form.
                if (activePayment != null && isTerminalPaymentStatus(activePayment.status)) {
                    // Outcome of the payment that just finished.
                    PaymentOutcomeText(activePayment)
                }

                // The screen does not compute whether checkout is allowed; enabled and the loading
                // indicator come straight from canCheckout and isCheckingOut.
                EkimaButton(
                    onClick = viewModel::checkout,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = EkimaSpacing.base),
                    enabled = uiState.canCheckout,
                    loading = uiState.isCheckingOut,
                ) { Text(text = "Subscribe") }
            }
        }
    }
}

/** Whole part of [amount] with comma thousand separators, independent of locale. */
private fun formatPlainAmount(amount: Double): String =
    amount.toLong().toString().reversed().chunked(3).joinToString(",").reversed()

/**
 * FlowRow wraps the badges onto further lines when they do not fit, with the same sm gap
 * horizontally and vertically.
 */
@Composable
private fun PaymentProvidersRow() {
    Column {
        Text(
            text = "Pay with",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(EkimaSpacing.xs))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(EkimaSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(EkimaSpacing.sm),
        ) {
            paymentProviders.forEach { provider -> PaymentProviderBadge(provider) }
        }
    }
}

/**
 * Pill-shaped badge with a coloured monogram circle and the provider name. The clip comes before
 * the background, so the fill stays inside the pill.
 */
@Composable
internal fun PaymentProviderBadge(provider: PaymentProvider) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(EkimaCorners.pill))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = RoundedCornerShape(EkimaCorners.pill),
            )
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = EkimaSpacing.sm, vertical = EkimaSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(provider.accentColor),
            contentAlignment = Alignment.Center,
        ) {
            // The monogram is the first character of the name, and first() needs a non-empty name;
            // every entry in paymentProviders has one.
            Text(
                text = provider.name.first().toString(),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                ),
                color = ekimaWhite,
            )
        }
        Spacer(Modifier.width(EkimaSpacing.xs))
        Text(
            text = provider.name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Shown while a payment is open; the spinner and its gap appear only while isPolling is true,
 * otherwise the instruction text stands alone.
 */
@Composable
private fun PendingPaymentRow(isPolling: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isPolling) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = ekimaPrimary,
            )
            Spacer(Modifier.width(EkimaSpacing.sm))
        }
        Text(
            text = "Approve the payment request on your phone.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Picks the message and colour from the status compared in upper case. For example, "failed" with
 * a null failureReason gives "Payment failed." in the error colour, and an unknown status is shown
 * as its raw string.
 */
@Composable
private fun PaymentOutcomeText(payment: SubscriptionPayment) {
    val (text, color) = when (payment.status.uppercase()) {
        "SUCCEEDED" -> "Payment successful." to ekimaSuccess
        "FAILED" -> (payment.failureReason ?: "Payment failed.") to
            MaterialTheme.colorScheme.error
        "CANCELLED" -> "Payment was cancelled." to MaterialTheme.colorScheme.onSurfaceVariant
        "NEEDS_REVIEW" -> "Payment needs review -- check back shortly." to
            MaterialTheme.colorScheme.onSurfaceVariant
        else -> payment.status to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = text,
        modifier = Modifier.padding(top = EkimaSpacing.sm),
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One history row: the plan name and a summary line on the left, and on the right a status action
 * while the payment is still open.
 */
@Composable
private fun PaymentRow(
    payment: SubscriptionPayment,
    isReconciling: Boolean,
    onReconcile: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EkimaCorners.control),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(EkimaSpacing.base),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the trailing control,
            // which keeps the button at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = payment.planName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // toInt() truncates and adds no separators, unlike the plan card, so 120000.75
                // shows as "120000".
                Text(
                    text = "${payment.amount.toInt()} ${payment.currency} -- ${paymentStatusLabel(payment.status)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Final payments get no trailing control. For an open one, the spinner replaces the
            // button while this row is the one reconciling, and a click asks the view model to
            // reconcile this payment's uid.
            if (!isTerminalPaymentStatus(payment.status)) {
                if (isReconciling) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ekimaPrimary,
                    )
                } else {
                    TextButton(onClick = onReconcile) { Text(text = "Check status") }
                }
            }
        }
    }
}

/**
 * Case-insensitive mapping of a status to a short label. INITIATED and PENDING share one label, so
 * "pending" gives "Awaiting confirmation"; unmatched statuses pass through in their original case.
 */
private fun paymentStatusLabel(status: String): String = when (status.uppercase()) {
    "SUCCEEDED" -> "Paid"
    "FAILED" -> "Failed"
    "CANCELLED" -> "Cancelled"
    "NEEDS_REVIEW" -> "Needs review"
    "INITIATED", "PENDING" -> "Awaiting confirmation"
    else -> status
}

/**
 * Fixed list of providers shown as badges in this order; each colour fills that provider's
 * monogram circle. It is internal, so other files in the same module can reuse it.
 */
internal val paymentProviders = listOf(
    PaymentProvider(
        "M-Pesa",
        Color(0xFFE4002B),
    ),
    PaymentProvider(
        "Mixx by YAS",
        Color(0xFFFFC72C),
    ),
    PaymentProvider(
        "Airtel Money",
        Color(0xFFED1C24),
    ),
    PaymentProvider(
        "HaloPesa",
        Color(0xFF00843D),
    ),
)
