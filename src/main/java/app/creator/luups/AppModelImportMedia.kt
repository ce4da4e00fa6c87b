/*
 * Copies picked media into the queue's media directory for one delivery on an all-or-nothing
 * basis, returning one pending file per item.
 */
package app.creator.luups

import app.creator.luups.queue.MediaImporter
import app.creator.luups.queue.PendingFile

import java.io.File
import java.util.UUID

fun AppModel.importMedia(media: List<PickedMedia>, deliveryId: UUID): List<PendingFile> = try {
    // Each item's list index is passed so the file keeps its position within the delivery.
    media.mapIndexed { index, picked ->
        MediaImporter.importFile(
            app.contentResolver,
            picked.uri,
            picked.originalName,
            deliveryId,
            index,
            queueStore.mediaDirectory,
        )
    }
} catch (error: Exception) {
    // Remove whatever was already copied for this delivery before rethrowing.
    File(queueStore.mediaDirectory, deliveryId.toString()).deleteRecursively()
    throw error
}
