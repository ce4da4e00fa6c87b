/*
 * Serializable body that pairs a delivery ID with its finalize token, plus an optional file ID
 * list.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshURLsBody(
    val deliveryId: String, val finalizeToken: String, val fileIds: List<String>? = null,
)
