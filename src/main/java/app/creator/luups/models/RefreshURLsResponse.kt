/*
 * Carries a delivery id and its files, each pairing a file id and content type with an upload URL;
 * every field is required when decoding.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class RefreshURLsResponse(
    val deliveryId: String,
    val files: List<File>
) {
    @Serializable
    data class File(
        val fileId: String,
        val contentType: String,
        val uploadUrl: String
    )
}
