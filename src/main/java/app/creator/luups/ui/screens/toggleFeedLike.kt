/*
 * Toggles the like on the feed model for this media's file id.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedMedia

internal suspend fun toggleFeedLike(feed: FeedScreenModel,
    media: FeedMedia,
) = feed.toggleLike(media.fileId)
