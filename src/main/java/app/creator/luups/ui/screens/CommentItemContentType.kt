/*
 * Adapts a comment content-type function to take a list index, so it looks up the comment at that
 * position. An index outside the list throws.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedComment

class CommentItemContentType(
    private val contentType: (FeedComment) -> Any?,
    private val items: List<FeedComment>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
