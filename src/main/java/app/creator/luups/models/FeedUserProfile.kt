/*
 * Serializable contact profile in which only the email is required.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class FeedUserProfile(
    val email: String,
    val name: String? = null,
    val phone: String? = null,
    val avatar: String? = null
)
