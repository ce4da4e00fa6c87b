/*
 * Shows one row of a lazy list by taking the comment at the given index and passing it to
 * CommentRow. The index must be inside the list, or the lookup throws.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.creator.luups.models.FeedComment

@Composable
fun LazyItemScope.CommentItem(
    items: List<FeedComment>,
    index: Int,
) {
    items[index].let { comment -> CommentRow(comment) }
}
