/*
 * Sealed exception hierarchy for request failures; callers match its three cases to decide whether
 * to retry and what message to show.
 */
package app.creator.luups.models

sealed class APIError : Exception() {
    data class Network(val detail: String) : APIError() {
        override val message: String get() = detail
    }

    data class Decoding(val detail: String) : APIError() {
        override val message: String get() = detail
    }

    data class Server(
        val code: String,
        override val message: String,
        val status: Int,
    ) : APIError()

    /**
     * Server errors are retryable on status 5xx, 429 or 408, or on code upload_incomplete; a 404
     * with any other code returns false.
     */
    val isRetryable: Boolean
        get() = when (this) {
            is Network -> true
            is Decoding -> false
            is Server -> status >= 500 || status == 429 || status == 408 ||
                code == "upload_incomplete"
        }

    /**
     * Server cases show the server's own message text unchanged.
     */
    val userMessage: String
        get() = when (this) {
            is Network -> "No connection — will retry automatically."
            is Decoding -> "Unexpected server response."
            is Server -> message
        }
}
