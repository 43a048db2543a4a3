/*
 * Pairs a payment provider name with its accent colour.
 */
package africa.ekima.app.feature.subscription

import androidx.compose.ui.graphics.Color

internal data class PaymentProvider(val name: String, val accentColor: Color)
