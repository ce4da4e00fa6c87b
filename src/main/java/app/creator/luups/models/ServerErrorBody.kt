package app.creator.luups.models

import kotlinx.serialization.Serializable

/** API error envelope — `{ "error": ..., "message"?, "status"? }`. */
@Serializable
data class ServerErrorBody(
    val error: String,
    val message: String? = null,
    val status: Int? = null,
)
