package app.creator.luups.api

import kotlinx.serialization.Serializable

/** Comment request body; null optional fields are left out unless defaults are encoded. */
@Serializable
internal data class CommentBody(
    val targetType: String,
    val targetId: String,
    val name: String? = null,
    val body: String,
    val visitorId: String,
    val k: String? = null,
)
