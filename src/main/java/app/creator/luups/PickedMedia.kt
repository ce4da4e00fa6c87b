/*
 * A picked media item that gets a fresh random UUID unless one is passed.
 */
package app.creator.luups

import android.net.Uri
import java.util.UUID

data class PickedMedia(
    val uri: Uri,
    val originalName: String,
    val isVideo: Boolean,
    val id: UUID = UUID.randomUUID(),
)
