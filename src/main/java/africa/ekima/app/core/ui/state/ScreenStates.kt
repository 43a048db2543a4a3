/*
 * Full-area states a screen shows in place of its content: a centred spinner while loading, and an
 * error message with a Retry button that hands control back so the caller can load again.
 */
package africa.ekima.app.core.ui.state

import africa.ekima.app.core.designsystem.theme.EkimaSpacing
import africa.ekima.app.core.ui.component.EkimaButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun LoadingContent(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun ErrorContent(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(EkimaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(EkimaSpacing.base, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = message, color = MaterialTheme.colorScheme.error)
        // The label is literal text; loadErrorOffersRetry finds the button by it.
        EkimaButton(onClick = onRetry) { Text(text = "Retry") }
    }
}
