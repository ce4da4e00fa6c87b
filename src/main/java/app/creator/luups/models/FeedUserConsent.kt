/*
 * Serializable consent record for a customer, keyed by customer ID, whose acceptance text is
 * parsed into an instant each time it is read.
 */
package app.creator.luups.models

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class FeedUserConsent(
    val customerId: String,
    val customerName: String? = null,
    val termsVersion: String? = null,
    val acceptedAt: String? = null,
    val current: Boolean = false
) {
    val id: String
        get() = customerId

    val acceptedDate: Instant?
        get() {
            val value = acceptedAt ?: return null
            // Text that does not match the pattern gives null instead of throwing; the local time
            // is read as UTC because the string carries no offset.
            return runCatching {
                LocalDateTime.parse(value, ACCEPTED_AT_FORMAT)
                    .toInstant(ZoneOffset.UTC)
            }.getOrNull()
        }

    companion object {
        private val ACCEPTED_AT_FORMAT = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        )
    }
}
