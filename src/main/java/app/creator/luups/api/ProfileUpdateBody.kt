/*
 * Serializable profile update body whose name, phone and avatar fields all default to null.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateBody(
    val name: String? = null, val phone: String? = null, val avatarBase64: String? = null,
)
