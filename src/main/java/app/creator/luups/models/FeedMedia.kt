/*
 * Holds one feed media item for kotlinx.serialization, where only fileId and type are required and
 * every other field defaults to null, so missing keys still decode.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class FeedMedia(
    val fileId: String,
    val type: String,
    val width: Int? = null,
    val height: Int? = null,
    val thumb: String? = null,
    val src: String? = null,
    val poster: String? = null,
    val duration: Int? = null,
    val hasHls: Boolean? = null,
    val hls: String? = null,
    val capturedAt: String? = null,
    val place: String? = null,
    val city: String? = null,
    val country: String? = null,
    val likes: Int? = null,
    val comments: Int? = null,
    val liked: Boolean? = null,
    val commentsPreview: List<FeedComment>? = null,
    val downloadable: Boolean? = null,
    val downloadSrc: String? = null,
    val originalName: String? = null,
    val fileSize: Int? = null
) {
    /**
     * A getter with no backing field, so it is not serialized and always mirrors fileId.
     */
    val id: String get() = fileId
    /**
     * Exact, case-sensitive match, so "Video" or any other type gives false.
     */
    val isVideo: Boolean get() = type == "video"
    /** Place, city and country joined with ", " (blank parts skipped), or null when none is known. */
    val geoLine: String?
        get() = listOfNotNull(place, city, country).filter { it.isNotBlank() }.joinToString(", ").ifEmpty { null }
}
