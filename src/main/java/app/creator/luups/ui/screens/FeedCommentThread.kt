/*
 * Paging state for one comment thread: the loaded comments, the next cursor and the load flags.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedComment

data class FeedCommentThread(
    val comments: List<FeedComment> = emptyList(),
    val nextCursor: Int? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
)
