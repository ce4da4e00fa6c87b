/*
 * Turns a feed item's media entry into a description of a file that can be downloaded, or rejects
 * it when the media is not marked downloadable or has no download source. The companion's from
 * picks a display name, a filesystem-safe name and a type-and-size label.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedItem
import app.creator.luups.models.FeedMedia

internal data class DownloadableFeedFile(
    val id: String,
    val displayName: String,
    val safeName: String,
    val detail: String,
    val thumb: String?,
    val url: String,
    val isVideo: Boolean,
    val author: String,
) {
    companion object {
        fun from(media: FeedMedia, item: FeedItem): DownloadableFeedFile? {
            // Only an explicit true passes, so null and false both reject.
            if (media.downloadable != true) return null
            val url = media.downloadSrc ?: return null
            val isVideo = media.type == "video"
            val author = item.author.trim().ifEmpty { "Anonymous" }
            val fallback = "${item.author}-${media.fileId}.${if (isVideo) "mp4" else "jpg"}"
            // A missing or blank original name falls back to the author, the file id and an mp4 or
            // jpg extension.
            val displayName = media.originalName?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
            val type = if (isVideo) "Video" else "Image"
            // A missing or non-positive size leaves just "Video" or "Image".
            val detail = media.fileSize?.takeIf { it > 0 }?.let { "$type · ${formatByteCount(it)}" } ?: type
            return DownloadableFeedFile(
                id = media.fileId,
                displayName = displayName,
                safeName = sanitized(displayName),
                detail = detail,
                thumb = media.thumb ?: media.poster,
                url = url,
                isVideo = isVideo,
                author = author
            )
        }

        // Drops path separators, colons and control characters from a file name.
        private fun sanitized(name: String): String =
            name.split(Regex("[/\\\\:\\p{Cntrl}]")).filter { it.isNotEmpty() }
                .joinToString("-").trim().ifEmpty { "luups-file" }
    }
}
