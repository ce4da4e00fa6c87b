/*
 * One comment on a feed file as the API sends it: id, the commenter's optional name, the text and
 * when it was written (UTC, "yyyy-MM-dd HH:mm:ss" like every feed time).
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

/** A feed comment; [name] is null for an anonymous commenter. */
@Serializable
data class FeedComment(
    val id: String,
    val name: String? = null,
    val body: String,
    val createdAt: String? = null,
)
