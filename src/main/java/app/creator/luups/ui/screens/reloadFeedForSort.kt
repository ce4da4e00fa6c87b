/*
 * Reloads the feed by calling the model's load with true.
 */
package app.creator.luups.ui.screens

internal suspend fun reloadFeedForSort(feed: FeedScreenModel) {
    feed.load(true)
}
