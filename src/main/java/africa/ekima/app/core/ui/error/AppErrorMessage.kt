/*
 * Prefers the backend's refusal text and uses the caller's fallback when the error carries none.
 */
package africa.ekima.app.core.ui.error

import africa.ekima.app.core.common.result.AppError

fun AppError.toUserMessage(fallback: String): String = message ?: fallback
