/*
 * Asks the feed model to load more of the thread for this media's file id.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedMedia

internal suspend fun loadMoreCommentThread(
    feed: FeedScreenModel,
    media: FeedMedia,
) = feed.loadMoreThread(media.fileId)
