/*
 * Holds one feed entry for kotlinx serialization; fields defaulting to null may be absent when
 * decoding, while id, type, author, tags and media are required.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class FeedItem(
    val id: String, val type: String, val pinned: Boolean? = null, val author: String,
    val caption: String? = null, val tags: List<String>,
    val receivedAt: String? = null, val capturedAt: String? = null,
    val media: List<FeedMedia>,
    val likes: Int? = null, val comments: Int? = null, val liked: Boolean? = null,
)
