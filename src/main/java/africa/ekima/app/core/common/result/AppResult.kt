/*
 * Wraps an outcome as Success with data or Failure with an AppError; Failure is an
 * AppResult<Nothing>, so it fits any AppResult<T>.
 */
package africa.ekima.app.core.common.result

sealed interface AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>

    data class Failure(val error: AppError) : AppResult<Nothing>
}

/** [message] is what the backend said when it refused a request; null when there is none to show. */
data class AppError(val message: String? = null)
