/*
 * Holds the posted comment and comment count; visitorId may be absent from the payload and
 * defaults to null.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentResponse(
    val comment: FeedComment,
    val comments: Int,
    val visitorId: String? = null
)
