/*
 * Serializable like result: liked state, like count and an optional visitorId.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

/**
 * Defaulting visitorId to null lets decoded payloads omit that field.
 */
@Serializable
data class LikeResponse(
    val liked: Boolean,
    val likes: Int,
    val visitorId: String? = null
)
