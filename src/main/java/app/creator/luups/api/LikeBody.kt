/*
 * Serializable record of a target type, target id and visitor id, plus an optional k.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
internal data class LikeBody(
    val targetType: String,
    val targetId: String,
    val visitorId: String,
    val k: String? = null,
)
