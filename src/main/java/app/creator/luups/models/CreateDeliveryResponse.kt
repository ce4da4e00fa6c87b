/*
 * Serializable reply to a delivery creation, holding its id, a finalize token and one entry per
 * file.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateDeliveryResponse(
    val deliveryId: String,
    val finalizeToken: String,
    val files: List<File>
) {
    /**
     * Each file entry carries its own upload URL.
     */
    @Serializable
    data class File(
        val fileId: String,
        val originalName: String,
        val contentType: String,
        val uploadUrl: String
    )
}
