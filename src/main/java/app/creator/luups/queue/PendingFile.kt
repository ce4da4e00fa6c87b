package app.creator.luups.queue

import app.creator.luups.models.InstantIso8601Serializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A file waiting in the queue.
 *
 * [relativePath], `name`, `size`, `mime` and `kind` are required. [remoteFileId], [uploadURL]
 * and [urlIssuedAt] are optional and default to null. [uploaded] defaults to false.
 */
@Serializable
data class PendingFile(
    val relativePath: String,
    val name: String,
    val size: Long,
    val mime: String,
    val kind: MediaKind,
    val remoteFileId: String? = null,
    val uploadURL: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val urlIssuedAt: Instant? = null,
    val uploaded: Boolean = false,
)
