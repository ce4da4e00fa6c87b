/*
 * kotlinx.serialization writes these as lowercase "image" and "video".
 */
package app.creator.luups.queue

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind {
    @SerialName("image") IMAGE,
    @SerialName("video") VIDEO,
}
