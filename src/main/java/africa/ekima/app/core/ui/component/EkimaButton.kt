/*
 * Gives primary actions one look: a Material3 Button with ekimaPrimary as container colour and the
 * other colours left at ButtonDefaults.
 */
package africa.ekima.app.core.ui.component

import africa.ekima.app.core.designsystem.theme.ekimaPrimary
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A primary button; while [loading] it shows a progress indicator in place of its content. */
@Composable
fun EkimaButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = ekimaPrimary),
    ) {
        // loading does not disable the button, so onClick still fires while the spinner shows. A
        // caller that must block a repeat tap has to pass enabled = false as well.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else content()
    }
}
