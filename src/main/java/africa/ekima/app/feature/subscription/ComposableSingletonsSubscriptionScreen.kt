/*
 * Holds fixed composable lambdas for the subscription screen: a back arrow icon, a check-status
 * label, the payment provider badges, a subscribe label and the payment history header. Each
 * lambda is stored once in a val of this object, so every read returns the same instance. The
 * receiver type of each lambda limits where it can be invoked: plain content, RowScope,
 * FlowRowScope or LazyItemScope.
 */
package africa.ekima.app.feature.subscription

import africa.ekima.app.core.designsystem.theme.EkimaSpacing
import africa.ekima.app.core.designsystem.theme.ekimaPrimary
import africa.ekima.app.core.designsystem.theme.ekimaWhite
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("unused")
object ComposableSingletonsSubscriptionScreen {
    /**
     * The icon has no visible text, so contentDescription gives screen readers its label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val checkStatusLabel: @Composable RowScope.() -> Unit = {
        Text("Check status", color = ekimaPrimary)
    }

    /**
     * Draws one PaymentProviderBadge per entry of paymentProviders, in list order; the
     * FlowRowScope receiver lets badges wrap onto new lines.
     */
    internal val paymentProviderBadges: @Composable FlowRowScope.() -> Unit = {
        paymentProviders.forEach { PaymentProviderBadge(provider = it) }
    }

    internal val subscribeNowLabel: @Composable () -> Unit = {
        Text(
            "Subscribe now",
            style = MaterialTheme.typography.titleMedium,
            color = ekimaWhite,
        )
    }

    /**
     * The top padding of EkimaSpacing.base separates the header from the list item above it.
     */
    internal val paymentHistoryHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Payment history",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(top = EkimaSpacing.base),
        )
    }
}
