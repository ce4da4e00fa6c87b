/*
 * Pairs one media file with its feed item so that each file can be listed, labelled and sorted on
 * its own. Every timestamp is read from the file first and from the item after.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedItem
import app.creator.luups.models.FeedMedia

/** A media file of a feed item, together with its parent item. */
data class FeedPost(val item: FeedItem, val media: FeedMedia) {
    /**
     * The id is keyed per file, so two posts built from the same item still get distinct ids.
     */
    val id: String get() = media.fileId
    /** False when the file has no reported capture time. */
    val hasCaptureTime: Boolean get() = media.capturedAt != null
    /** Display line for the capture time, falling back to the item's capture or receive time; null when none parses. */
    val captureLine: String?
        get() = FeedDates.display(media.capturedAt ?: item.capturedAt ?: item.receivedAt)

    /**
     * Timestamp the feed is sorted by for [sort], with fallbacks when the
     * preferred timestamp is missing.
     */
    fun sortKey(sort: FeedSort): String = when (sort) {
        // If all three timestamps are missing, the key is empty, and an empty string compares
        // before any non-empty one.
        FeedSort.Captured -> media.capturedAt ?: item.capturedAt ?: item.receivedAt ?: ""
        // Received falls back only to the file's capture time, never to the item's.
        FeedSort.Received -> item.receivedAt ?: media.capturedAt ?: ""
    }

    /** Capture line and location joined into one line, or null when both are missing. */
    val metaLine: String?
        get() {
            val parts = listOfNotNull(captureLine, media.geoLine)
            if (parts.isEmpty()) return null
            return parts.joinToString(" \u00b7 ")
        }
}
