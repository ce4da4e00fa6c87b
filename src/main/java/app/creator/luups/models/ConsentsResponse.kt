/*
 * Serializable consents payload; an absent currentTermsVersion decodes as null and absent consents
 * as an empty list.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class ConsentsResponse(
    val email: String,
    val currentTermsVersion: String? = null,
    val consents: List<FeedUserConsent> = emptyList(),
)
