/*
 * Serializable body that groups a delivery ID and finalize token with a list of file IDs.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
internal data class FinalizeBody(
    val deliveryId: String,
    val finalizeToken: String,
    val fileIds: List<String>,
)
