/*
 * Holds the shared colours, spacing and corner sizes for the app's composables, plus a modifier
 * that caps content width.
 */
package africa.ekima.app.core.designsystem.theme

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val ekimaPrimary = Color(0xFF1B5E9A)
val ekimaSuccess = Color(0xFF2E7D32)
val ekimaWhite = Color(0xFFFFFFFF)

object EkimaSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val base = 16.dp
    val lg = 24.dp
}

object EkimaCorners {
    val control = 8.dp
    val card = 16.dp
    /**
     * Far more than half of any control's height; Compose clamps corner sizes to half the shorter
     * side, so this gives fully rounded ends.
     */
    val pill = 999.dp
}

/** Keeps content at a readable width, centred, on wide screens. */
fun Modifier.centeredContentWidth(): Modifier =
    fillMaxWidth().wrapContentWidth().widthIn(max = 600.dp)
