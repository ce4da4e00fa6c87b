/*
 * Serializable payload with an optional sent flag; a missing field decodes as null.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
data class SentResponse(val sent: Boolean? = null)
