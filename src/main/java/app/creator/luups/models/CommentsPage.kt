/*
 * Serializable page of comments; an absent nextCursor decodes as null.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentsPage(
    val comments: List<FeedComment>,
    val nextCursor: Int? = null,
)
